/*
 * A bookmark of one article of a template edition.
 */
package com.sollario.reader_sdk.component.object.content;

import com.sollario.reader_sdk.component.object.content.template.TemplateArticle;

/**
 * Extends Bookmark with the article it marks: the constructor hands the page collection to
 * Bookmark and keeps the article in a final field, so neither can change after construction.
 */
public class ArticleBookmark extends Bookmark {
    private final TemplateArticle templateArticle;

    public ArticleBookmark(PageCollection pageCollection, TemplateArticle templateArticle) {
        super(pageCollection);
        this.templateArticle = templateArticle;
    }

    public TemplateArticle getTemplateArticle() {
        return templateArticle;
    }
}
