/*
 * A video of a template article: the player's video and account ids and policy, its still images
 * and caption.
 */
package com.sollario.reader_sdk.component.object.content.template;

import com.sollario.reader_sdk.component.object.content.BaseContent;

public class TemplateVideo extends BaseContent {
    private String videoId;
    private String videoAccountId;
    private String videoAccountPolicy;
    private String videoImageUrl;
    private String videoImageUrlSmall;
    private String videoCaption;

    public String getVideoId() {
        return videoId;
    }

    public String getVideoAccountId() {
        return videoAccountId;
    }

    public String getVideoAccountPolicy() {
        return videoAccountPolicy;
    }

    public String getVideoImageUrl() {
        return videoImageUrl;
    }

    public String getVideoImageUrlSmall() {
        return videoImageUrlSmall;
    }

    public String getVideoCaption() {
        return videoCaption;
    }
}
