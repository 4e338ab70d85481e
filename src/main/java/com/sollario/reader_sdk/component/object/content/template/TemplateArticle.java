/*
 * An article of a template edition: ids, headlines, byline, dates, share link, section, and its
 * images and videos, one of which may be the lead asset (named by leadAssetId).
 */
package com.sollario.reader_sdk.component.object.content.template;

import com.sollario.reader_sdk.component.object.content.BaseContent;
import com.sollario.reader_sdk.component.object.content.BaseReaderContent;
import com.sollario.reader_sdk.component.object.content.IContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TemplateArticle extends BaseReaderContent {
    private String articleGuid;
    private String uniqueId;
    private String headline;
    private String shortHeadline;
    private String byline;
    private String sectionName;
    private String shareLink;
    private String dateCreated;
    private String publishDatetime;
    private String leadAssetId;
    private List<TemplateImage> images;
    private List<TemplateVideo> videos;

    public String getArticleGuid() {
        return articleGuid;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getHeadline() {
        return headline;
    }

    public String getShortHeadline() {
        return shortHeadline;
    }

    public String getByline() {
        return byline;
    }

    public String getSectionName() {
        return sectionName;
    }

    public String getShareLink() {
        return shareLink;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public String getPublishDatetime() {
        return publishDatetime;
    }

    public List<TemplateImage> getImages() {
        return images;
    }

    public List<TemplateVideo> getVideos() {
        return videos;
    }

    /** The image or video whose id is leadAssetId, or null. */
    public IContent getLeadAsset() {
        for (BaseContent item : imagesAndVideos()) {
            if (leadAssetId != null && leadAssetId.equals(item.getId())) {
                return item;
            }
        }
        return null;
    }

    /** The article's media for its gallery: the lead asset first, then the other images and videos. */
    public List<IContent> getMedia() {
        List<IContent> media = new ArrayList<>();
        IContent lead = getLeadAsset();
        if (lead != null) {
            media.add(lead);
        }
        for (BaseContent item : imagesAndVideos()) {
            if (item != lead) {
                media.add(item);
            }
        }
        return media;
    }

    private List<BaseContent> imagesAndVideos() {
        List<BaseContent> all = new ArrayList<>();
        if (images != null) {
            all.addAll(images);
        }
        if (videos != null) {
            all.addAll(videos);
        }
        all.removeAll(Collections.singleton(null));
        return all;
    }
}
