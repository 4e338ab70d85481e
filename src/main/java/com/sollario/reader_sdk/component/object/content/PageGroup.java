/*
 * What the reader shows at one position: a single page, or a double spread of a left and a right
 * page.
 */
package com.sollario.reader_sdk.component.object.content;

import java.util.ArrayList;
import java.util.List;

public class PageGroup {
    private final BaseReaderPage left;
    private final BaseReaderPage right;

    public PageGroup(BaseReaderPage left, BaseReaderPage right) {
        this.left = left;
        this.right = right;
    }

    public BaseReaderPage getLeft() {
        return left;
    }

    public BaseReaderPage getRight() {
        return right;
    }

    public boolean hasLeft() {
        return left != null;
    }

    public boolean hasRight() {
        return right != null;
    }

    /** A spread: both a left and a right page. */
    public boolean isDualPage() {
        return left != null && right != null;
    }

    /** The group's pages, left first. */
    public List<BaseReaderPage> getPages() {
        List<BaseReaderPage> pages = new ArrayList<>(2);
        if (left != null) {
            pages.add(left);
        }
        if (right != null) {
            pages.add(right);
        }
        return pages;
    }

    /** The group's first page: the left one, or the right one when there is no left. */
    public BaseReaderPage getPage() {
        return left != null ? left : right;
    }

    /** Whether the group holds this page, or a page with its id. */
    boolean contains(BaseReaderPage page) {
        for (BaseReaderPage p : getPages()) {
            if (p == page || (p.getId() != null && p.getId().equals(page.getId()))) {
                return true;
            }
        }
        return false;
    }
}
