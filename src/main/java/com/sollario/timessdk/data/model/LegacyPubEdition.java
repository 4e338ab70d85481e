/*
 * A published edition as older versions of the app saved it (their PublishedEdition, with the
 * download folder as a File, the download date as epoch milliseconds and untyped contents). Only
 * read back from such files, under this name, to be turned into a PublishedEdition.
 */
package com.sollario.timessdk.data.model;

import java.io.Serializable;

/**
 * Java serialization matches the stored fields by name and type, so none of them may be renamed or
 * retyped. The fields mirror the first 27 of PublishedEdition, except that localPath is a File,
 * downloadedDate a Long and contentModel an Object.
 */
public class LegacyPubEdition implements Serializable {
    /**
     * Must equal the value in the stored stream, or reading throws InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String title;
    private String date;
    private String displayDate;
    private String description;
    private String editionGuid;
    private String publicationGuid;
    private String publicationName;
    private String imageUrl;
    private String thumbnailUrl;
    private int pageCount;
    private Boolean isPublished;
    private Boolean isArchived;
    private String issueId;
    private String issueName;
    private String region;
    private String language;
    private String publishedGuid;
    private String publishedDate;
    private String lastModified;
    private String downloadUrl;
    private long fileSize;
    private String version;
    private String type;
    /**
     * A File, where PublishedEdition keeps the path as a String.
     */
    private java.io.File localPath;
    /**
     * Boxed, so it is null when no date was saved; callers must check before unboxing.
     */
    private Long downloadedDate;
    private String category;
    /**
     * Untyped, so it must be checked and cast before use. Any class it holds must also be
     * readable, or the stream cannot be loaded.
     */
    private Object contentModel;

    /**
     * Stores each argument as given. Reading from a stream does not run this constructor, so those
     * fields come from the stream alone.
     */
    public LegacyPubEdition(String title, String date, String displayDate, String description, String editionGuid, String publicationGuid, String publicationName, String imageUrl, String thumbnailUrl, int pageCount, Boolean isPublished, Boolean isArchived, String issueId, String issueName, String region, String language, String publishedGuid, String publishedDate, String lastModified, String downloadUrl, long fileSize, String version, String type, java.io.File localPath, Long downloadedDate, String category, Object contentModel) {
        this.title = title;
        this.date = date;
        this.displayDate = displayDate;
        this.description = description;
        this.editionGuid = editionGuid;
        this.publicationGuid = publicationGuid;
        this.publicationName = publicationName;
        this.imageUrl = imageUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.pageCount = pageCount;
        this.isPublished = isPublished;
        this.isArchived = isArchived;
        this.issueId = issueId;
        this.issueName = issueName;
        this.region = region;
        this.language = language;
        this.publishedGuid = publishedGuid;
        this.publishedDate = publishedDate;
        this.lastModified = lastModified;
        this.downloadUrl = downloadUrl;
        this.fileSize = fileSize;
        this.version = version;
        this.type = type;
        this.localPath = localPath;
        this.downloadedDate = downloadedDate;
        this.category = category;
        this.contentModel = contentModel;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public String getDisplayDate() {
        return displayDate;
    }

    public String getDescription() {
        return description;
    }

    public String getEditionGuid() {
        return editionGuid;
    }

    public String getPublicationGuid() {
        return publicationGuid;
    }

    public String getPublicationName() {
        return publicationName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public int getPageCount() {
        return pageCount;
    }

    /**
     * Boolean, not boolean: it is null when the stored value was null, and unboxing that throws
     * NullPointerException.
     */
    public Boolean getIsPublished() {
        return isPublished;
    }

    public Boolean getIsArchived() {
        return isArchived;
    }

    public String getIssueId() {
        return issueId;
    }

    public String getIssueName() {
        return issueName;
    }

    public String getRegion() {
        return region;
    }

    public String getLanguage() {
        return language;
    }

    public String getPublishedGuid() {
        return publishedGuid;
    }

    public String getPublishedDate() {
        return publishedDate;
    }

    public String getLastModified() {
        return lastModified;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * fileSize and pageCount are primitives and read back as 0 when the stream lacks them.
     */
    public long getFileSize() {
        return fileSize;
    }

    public String getVersion() {
        return version;
    }

    public String getType() {
        return type;
    }

    public java.io.File getLocalPath() {
        return localPath;
    }

    public Long getDownloadedDate() {
        return downloadedDate;
    }

    public String getCategory() {
        return category;
    }

    public Object getContentModel() {
        return contentModel;
    }
}
