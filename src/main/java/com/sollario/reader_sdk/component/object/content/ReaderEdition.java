/*
 * One edition of a publication: its publication, names, cover image, page count, kind and
 * last-modified stamp, with its pages (as a page collection). Editions sort by date and are equal
 * when they are the same, unchanged edition, which is how edition lists are merged.
 */
package com.sollario.reader_sdk.component.object.content;

import com.sollario.reader_sdk.component.listener.IBrowsable;

import java.util.List;

public class ReaderEdition extends PageCollection implements IBrowsable, Comparable<ReaderEdition> {

    public enum EditionType { REPLICA_PDF }

    private String publicationId;
    private String publicationName;
    private String displayName;
    private String url;
    private String image;
    private int pageCount;
    private boolean encrypted;
    private String lastModifiedString;
    private EditionType editionType;
    private transient PageBookmarks pageBookmarks;

    public String getPublicationId() {
        return publicationId;
    }

    public void setPublicationId(String publicationId) {
        this.publicationId = publicationId;
    }

    public String getPublicationName() {
        return publicationName;
    }

    public void setPublicationName(String publicationName) {
        this.publicationName = publicationName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getImage() {
        return image;
    }

    public int getPageCount() {
        return pageCount;
    }

    @Override
    public boolean isEncrypted() {
        return encrypted;
    }

    public String getLastModifiedString() {
        return lastModifiedString;
    }

    public void setLastModifiedString(String lastModifiedString) {
        this.lastModifiedString = lastModifiedString;
    }

    public EditionType getEditionType() {
        return editionType;
    }

    /** The edition's page bookmarks. */
    public PageBookmarks getPageBookmarks() {
        if (pageBookmarks == null) {
            pageBookmarks = new PageBookmarks();
        }
        return pageBookmarks;
    }

    /** The edition's pages as a collection: itself once its pages are loaded, else null. */
    public PageCollection getPageCollection() {
        List<BaseReaderPage> pages = getPages();
        return pages != null && !pages.isEmpty() ? this : null;
    }

    /** Orders by date (as the feed gives it, year first), then by edition guid. */
    @Override
    public int compareTo(ReaderEdition other) {
        int byDate = compare(getDate(), other.getDate());
        return byDate != 0 ? byDate : compare(key(), other.key());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ReaderEdition)) {
            return false;
        }
        ReaderEdition other = (ReaderEdition) o;
        return compare(key(), other.key()) == 0 && compare(lastModifiedString, other.lastModifiedString) == 0;
    }

    @Override
    public int hashCode() {
        String key = key();
        return key == null ? 0 : key.hashCode();
    }

    /** The edition guid, or the id when there is no guid. */
    private String key() {
        return getEditionGuid() != null ? getEditionGuid() : getId();
    }

    private static int compare(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a.compareTo(b);
    }
}
