/*
 * The reader's positions in order: an edition's pages grouped one per position, or in double
 * spreads (the cover alone, then pairs). Right-to-left editions are reversed, so their first page
 * is the last position. Lookups give the position holding a page, id or page number.
 */
package com.sollario.reader_sdk.component.object.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PageGroups extends ArrayList<PageGroup> {
    private final boolean reversed;

    public PageGroups(List<? extends BaseReaderPage> pages, boolean doubleSpreads, boolean reversed) {
        this.reversed = reversed;
        if (pages == null) {
            return;
        }
        int i = 0;
        while (i < pages.size()) {
            // The cover stands alone and a last odd page too; the rest pair up.
            if (doubleSpreads && i > 0 && i + 1 < pages.size()) {
                BaseReaderPage first = pages.get(i);
                BaseReaderPage second = pages.get(i + 1);
                add(reversed ? new PageGroup(second, first) : new PageGroup(first, second));
                i += 2;
            } else {
                add(new PageGroup(pages.get(i), null));
                i++;
            }
        }
        if (reversed) {
            Collections.reverse(this);
        }
    }

    public boolean isReversed() {
        return reversed;
    }

    /** The position of the edition's first page. */
    public int getFirstPageIndex() {
        return isEmpty() ? -1 : reversed ? size() - 1 : 0;
    }

    /** The position of the edition's last page. */
    public int getLastPageIndex() {
        return isEmpty() ? -1 : reversed ? 0 : size() - 1;
    }

    /** All pages, position by position. */
    public List<BaseReaderPage> getPageList() {
        List<BaseReaderPage> list = new ArrayList<>();
        for (PageGroup group : this) {
            list.addAll(group.getPages());
        }
        return list;
    }

    /** The position holding the page, or -1. */
    public int getIndexForPage(BaseReaderPage page) {
        if (page != null) {
            for (int i = 0; i < size(); i++) {
                if (get(i).contains(page)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The position holding the page with this id or page id, or -1. */
    public int getIndexForId(String id) {
        return getIndexForPage(getPageById(id));
    }

    /** The position holding the page with this page number, or -1. */
    public int getIndexForPnum(int pageNum) {
        for (int i = 0; i < size(); i++) {
            for (BaseReaderPage page : get(i).getPages()) {
                if (page.getPageNum() == pageNum) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The page whose id or page id is this id (case ignored), or null. */
    public BaseReaderPage getPageById(String id) {
        if (id == null) {
            return null;
        }
        for (PageGroup group : this) {
            for (BaseReaderPage page : group.getPages()) {
                if (id.equalsIgnoreCase(page.getId()) || id.equalsIgnoreCase(page.getPageId())) {
                    return page;
                }
            }
        }
        return null;
    }

    /**
     * Puts an updated copy of a page in place of the page with its id and returns its position,
     * or -1 when no page has that id.
     */
    public int setPage(ReaderPage page) {
        if (page == null || page.getId() == null) {
            return -1;
        }
        for (int i = 0; i < size(); i++) {
            PageGroup group = get(i);
            if (group.hasLeft() && page.getId().equals(group.getLeft().getId())) {
                set(i, new PageGroup(page, group.getRight()));
                return i;
            }
            if (group.hasRight() && page.getId().equals(group.getRight().getId())) {
                set(i, new PageGroup(group.getLeft(), page));
                return i;
            }
        }
        return -1;
    }
}
