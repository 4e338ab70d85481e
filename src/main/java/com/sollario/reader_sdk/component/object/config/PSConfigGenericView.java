/*
 * One screen's section of the reader config: its header and footer navigation bars and settings.
 */
package com.sollario.reader_sdk.component.object.config;

public class PSConfigGenericView {
    public IConfigNavigationBar header;
    public IConfigNavigationBar footer;
    public PSConfigGenericViewSettings settings;

    public IConfigNavigationBar getHeader() {
        return header;
    }

    public IConfigNavigationBar getFooter() {
        return footer;
    }

    public PSConfigGenericViewSettings getSettings() {
        return settings;
    }
}
