/*
 * A saved bookmark: the page collection (edition) it was made in.
 */
package com.sollario.reader_sdk.component.object.content;

public class Bookmark {
    private final PageCollection pageCollection;

    public Bookmark(PageCollection pageCollection) {
        this.pageCollection = pageCollection;
    }

    public PageCollection getPageCollection() {
        return pageCollection;
    }
}
