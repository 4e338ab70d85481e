/*
 * A set of pages from one edition: the edition's guid, name, date and pages. An edition is a
 * page collection; loose pages (e.g. bookmarks) are grouped into collections by edition.
 */
package com.sollario.reader_sdk.component.object.content;

import java.util.ArrayList;
import java.util.List;

public class PageCollection extends BaseReaderContent {
    private String name;
    private String date;
    private List<BaseReaderPage> pages;
    private boolean downloaded;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public List<BaseReaderPage> getPages() {
        return pages;
    }

    public void setPages(List<BaseReaderPage> pages) {
        this.pages = pages;
    }

    /**
     * Downloaded when stored as downloaded, or when it has pages and every one of them is on the
     * device.
     */
    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public boolean isDownloaded() {
        if (downloaded) {
            return true;
        }
        if (pages == null || pages.isEmpty()) {
            return false;
        }
        for (BaseReaderPage page : pages) {
            if (page == null || !page.isDownloaded()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Groups pages by edition guid into collections, in the order the editions first appear, and
     * adds them to collections (reusing one already there for the same guid). A new collection
     * takes the guid as its id and its first page's date as name and date.
     */
    public static void organizePagesIntoCollections(List<? extends BaseReaderPage> pages, List<PageCollection> collections) {
        if (pages == null || collections == null) {
            return;
        }
        for (BaseReaderPage page : pages) {
            if (page == null) {
                continue;
            }
            String guid = page.getEditionGuid();
            PageCollection collection = null;
            for (PageCollection existing : collections) {
                if (guid == null ? existing.getEditionGuid() == null : guid.equals(existing.getEditionGuid())) {
                    collection = existing;
                    break;
                }
            }
            if (collection == null) {
                collection = new PageCollection();
                collection.setId(guid);
                collection.setEditionGuid(guid);
                collection.setName(page.getDate());
                collection.setDate(page.getDate());
                collections.add(collection);
            }
            if (collection.getPages() == null) {
                collection.setPages(new ArrayList<BaseReaderPage>());
            }
            collection.getPages().add(page);
        }
    }
}
