/*
 * A bookmark of one page of an edition, with the label the page had when it was saved.
 */
package com.sollario.reader_sdk.component.object.content;

import com.sollario.reader_sdk.component.object.content.template.TemplatePage;

public class EditionPageBookmark extends Bookmark {
    private final TemplatePage templatePage;
    private final String pageLabel;

    public EditionPageBookmark(PageCollection pageCollection, TemplatePage templatePage, String pageLabel) {
        super(pageCollection);
        this.templatePage = templatePage;
        this.pageLabel = pageLabel;
    }

    public TemplatePage getTemplatePage() {
        return templatePage;
    }

    public String getPageLabel() {
        return pageLabel;
    }
}
