/*
 * The reader's screen configuration (assets/reader_config.json, or one the content manager
 * delivers): the default publication and one section per screen with its header and footer bars
 * and settings.
 */
package com.sollario.reader_sdk.component.object.config;

public class PSConfig implements com.sollario.reader_sdk.component.object.content.IContent {
    /** The publication the archive shows when it is opened without one. */
    public String uniqueId;
    public PSConfigGenericView archive;
    public PSConfigGenericView search;
    public PSConfigGenericView pageBrowser;
    public PSConfigGenericView bookmarks;
    public PSConfigGenericView downloads;
    public PSConfigGenericReader reader;
    public boolean forceSinglePageMode;
    /** The publications the newsstand shows, by id. */
    public java.util.List<String> newsstand;

    public PSConfigGenericView getArchive() {
        return archive;
    }

    public PSConfigGenericView getPageBrowser() {
        return pageBrowser;
    }

    public PSConfigGenericView getBookmarks() {
        return bookmarks;
    }

    public PSConfigGenericView getDownloads() {
        return downloads;
    }
}
