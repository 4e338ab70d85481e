/*
 * One published edition of the application's feed: its edition and publication, names, dates,
 * images, whether it is published or archived, the guid of this publishing (publishedGuid), where
 * it was downloaded to and its parsed contents. Saved to a file as it is (Serializable), and
 * listed in the editions browser (IBrowsable).
 */
package com.sollario.timessdk.data.model;

import com.sollario.reader_sdk.component.listener.IBrowsable;
import com.sollario.reader_sdk.component.object.content.template.TemplatePullout;

import java.io.Serializable;
import java.util.List;

/**
 * IBrowsable's id, name and image map to editionGuid, title and imageUrl. Nothing here checks any
 * field for null.
 */
public class PublishedEdition implements Serializable, IBrowsable {
    /**
     * A stream written with a different serialVersionUID fails to read with InvalidClassException.
     */
    private static final long serialVersionUID = 2L;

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
     * The path is kept as a String, unlike LegacyPubEdition's File.
     */
    private String localPath;
    private String downloadedDate;
    private String category;
    /**
     * Written along with the edition; a non-null model that is not Serializable makes writing
     * throw NotSerializableException.
     */
    private PublishedEditionContentModel contentModel;
    /**
     * Not set by either constructor; only setApplicationGuid sets it.
     */
    private String applicationGuid;
    /**
     * templateGuid and pullouts are set by neither constructor nor any setter here, so after
     * construction they are null.
     */
    private String templateGuid;
    /**
     * When present, the list and each TemplatePullout in it are written with the edition and must
     * be serializable.
     */
    private List<TemplatePullout> pullouts;

    /**
     * Leaves every object field null and pageCount and fileSize at 0.
     */
    public PublishedEdition() {
    }

    /**
     * The 27 arguments follow the field order; applicationGuid, templateGuid and pullouts stay
     * null.
     */
    public PublishedEdition(String title, String date, String displayDate, String description, String editionGuid, String publicationGuid, String publicationName, String imageUrl, String thumbnailUrl, int pageCount, Boolean isPublished, Boolean isArchived, String issueId, String issueName, String region, String language, String publishedGuid, String publishedDate, String lastModified, String downloadUrl, long fileSize, String version, String type, String localPath, String downloadedDate, String category, PublishedEditionContentModel contentModel) {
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

    public long getFileSize() {
        return fileSize;
    }

    public String getVersion() {
        return version;
    }

    public String getType() {
        return type;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getDownloadedDate() {
        return downloadedDate;
    }

    public String getCategory() {
        return category;
    }

    public PublishedEditionContentModel getContentModel() {
        return contentModel;
    }

    public String getApplicationGuid() {
        return applicationGuid;
    }

    public void setApplicationGuid(String applicationGuid) {
        this.applicationGuid = applicationGuid;
    }

    /** An edition published under a name of its own (an issue name), not just its date. */
    public boolean isNamedEdition() {
        // trim removes whitespace, so null, "" and "   " count as unnamed, while " Sunday " counts
        // as named.
        return issueName != null && !issueName.trim().isEmpty();
    }

    /** The edition's date as the feed gives it ("2026-10-14"). */
    public String getDateString() {
        // Returns the same value as getDate.
        return date;
    }

    public String getTemplateGuid() {
        return templateGuid;
    }

    public List<TemplatePullout> getPullouts() {
        return pullouts;
    }

    @Override
    public String getId() {
        // The id is the edition's guid, not publishedGuid, so two publishings of one edition share
        // it.
        return editionGuid;
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
    public String getImage() {
        // The browser gets imageUrl, not thumbnailUrl.
        return imageUrl;
    }

    @Override
    public boolean isEncrypted() {
        // Every PublishedEdition reports unencrypted, whatever its fields hold.
        return false;
    }
}
