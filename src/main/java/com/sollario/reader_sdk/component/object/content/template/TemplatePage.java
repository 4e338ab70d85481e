/*
 * A page of a template edition: the template it was built from (templateArticle, templateSection,
 * replica_pdf_page...), its level (section or article), section and colour, whether it belongs to a
 * pullout, its article references and, once loaded, the full articles, thumbnail and page image
 * ids, share text, label and adverts.
 */
package com.sollario.reader_sdk.component.object.content.template;

import android.content.Context;

import com.sollario.reader_sdk.component.object.content.ReaderPage;

import java.util.List;

public class TemplatePage extends ReaderPage {
    private String originalTemplateName;
    private String level;
    private String section;
    private String sectionColour;
    private boolean pullout;
    private String pubGuid;
    private String thumbnailUrl;
    private String iosPid;
    private long lastModified;
    private String pageContent;
    private String label;
    private List<TemplateArticle> articles;
    private List<TemplateArticle> fullArticles;
    private List<TemplateAdvert> adverts;

    public String getOriginalTemplateName() {
        return originalTemplateName;
    }

    public String getLevel() {
        return level;
    }

    public String getSection() {
        return section;
    }

    /** A template page's section name is its section. */
    @Override
    public String getSectionName() {
        return section;
    }

    public String getSectionColour() {
        return sectionColour;
    }

    public boolean isPullout() {
        return pullout;
    }

    public String getPubGuid() {
        return pubGuid;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getIosPid() {
        return iosPid;
    }

    public long getLastModified() {
        return lastModified;
    }

    /** The page's text, shared with the page. */
    public String getPageContent() {
        return pageContent;
    }

    /** The articles on the page as the edition lists them (guids and headlines). */
    public List<TemplateArticle> getArticles() {
        return articles;
    }

    /** The page's articles with their full content, once loaded; null before. */
    public List<TemplateArticle> getFullArticles() {
        return fullArticles;
    }

    public void setFullArticles(List<TemplateArticle> fullArticles) {
        this.fullArticles = fullArticles;
    }

    public List<TemplateAdvert> getAdverts() {
        return adverts;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * The label to show for the page: the given one when it has text, else the page's own label,
     * else its page number.
     */
    public String replaceLabelIfValid(String newLabel, Context context) {
        if (newLabel != null && !newLabel.trim().isEmpty()) {
            return newLabel;
        }
        if (label != null && !label.trim().isEmpty()) {
            return label;
        }
        return String.valueOf(getPageNum());
    }
}
