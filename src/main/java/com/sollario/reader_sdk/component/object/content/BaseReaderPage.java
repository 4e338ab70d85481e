/*
 * One page of an edition: its page id and number, titles, image, section and the reader's flags
 * (bookmarked, downloaded, encrypted). Page browsers list pages, so a page is browsable.
 */
package com.sollario.reader_sdk.component.object.content;

import com.sollario.reader_sdk.component.listener.IBrowsable;

public class BaseReaderPage extends BaseReaderContent implements IBrowsable {
    private String pageId;
    private int pageNum;
    private String name;
    private String displayName;
    private String date;
    private String image;
    private String sectionName;
    private boolean bookmarked;
    private boolean downloaded;
    private boolean encrypted;

    public String getPageId() {
        return pageId;
    }

    public int getPageNum() {
        return pageNum;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getDate() {
        return date;
    }

    @Override
    public String getImage() {
        return image;
    }

    public String getSectionName() {
        return sectionName;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    public void setIsBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    @Override
    public boolean isEncrypted() {
        return encrypted;
    }
}
