/*
 * An edition built from templates: its application, publication date (epoch ms), sections and
 * pullouts, and its pages grouped for the reader. A replica PDF edition's pages are section pages
 * or article pages (their level); the browsers list each kind on its own.
 */
package com.sollario.reader_sdk.component.object.content.template;

import android.util.SparseArray;

import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.PageGroups;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;

import java.util.ArrayList;
import java.util.List;

public class TemplateEdition extends ReaderEdition {
    private String applicationGuid;
    private long epochPubDate;
    private List<TemplateSection> templateSections;
    private List<TemplatePullout> templatePullouts;
    private transient PageGroups pageGroups;

    public String getApplicationGuid() {
        return applicationGuid;
    }

    public long getEpochPubDate() {
        return epochPubDate;
    }

    public List<TemplateSection> getTemplateSections() {
        return templateSections;
    }

    public void setTemplateSections(List<TemplateSection> templateSections) {
        this.templateSections = templateSections;
    }

    public List<TemplatePullout> getTemplatePullouts() {
        return templatePullouts;
    }

    public void setTemplatePullouts(List<TemplatePullout> templatePullouts) {
        this.templatePullouts = templatePullouts;
    }

    /** The groups the reader shows; one page per group unless the reader set others. */
    public PageGroups getPageGroups() {
        if (pageGroups == null && getPages() != null) {
            pageGroups = new PageGroups(getPages(), false, false);
        }
        return pageGroups;
    }

    public void setPageGroups(PageGroups pageGroups) {
        this.pageGroups = pageGroups;
    }

    /** New pages drop the groups made from the old ones. */
    @Override
    public void setPages(List<BaseReaderPage> pages) {
        super.setPages(pages);
        pageGroups = null;
    }

    /** The section pages (level "section"), one per group. */
    public PageGroups getSectionPages() {
        return new PageGroups(pagesAtLevel("section"), false, false);
    }

    /** The article pages (level "article"), one per group. */
    public PageGroups getArticles() {
        return new PageGroups(pagesAtLevel("article"), false, false);
    }

    /**
     * Where each template section starts in the page list: the 0-based index of the first page
     * of that section (names matched ignoring case), mapped to the section's name. Null when the
     * edition has no sections or pages, or no section has a page.
     */
    public SparseArray<String> getPageBrowserSections() {
        List<BaseReaderPage> pages = getPages();
        if (templateSections == null || pages == null) {
            return null;
        }
        SparseArray<String> starts = new SparseArray<>();
        for (TemplateSection section : templateSections) {
            for (int i = 0; i < pages.size(); i++) {
                BaseReaderPage page = pages.get(i);
                if (section.getName() != null && page instanceof TemplatePage
                        && section.getName().equalsIgnoreCase(((TemplatePage) page).getSection())) {
                    starts.put(i, section.getName());
                    break;
                }
            }
        }
        return starts.size() > 0 ? starts : null;
    }

    private List<BaseReaderPage> pagesAtLevel(String level) {
        List<BaseReaderPage> found = new ArrayList<>();
        if (getPages() != null) {
            for (BaseReaderPage page : getPages()) {
                if (page instanceof TemplatePage && level.equalsIgnoreCase(((TemplatePage) page).getLevel())) {
                    found.add(page);
                }
            }
        }
        return found;
    }
}
