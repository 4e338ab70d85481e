/*
 * A pullout of a template edition (a supplement shown as its own section): the section it opens,
 * its name and thumbnail.
 */
package com.sollario.reader_sdk.component.object.content.template;

import com.sollario.reader_sdk.component.object.content.BaseReaderContent;

public class TemplatePullout extends BaseReaderContent {
    private String sectionid;
    private String name;
    private String thumbnail;
    private boolean encrypted;

    public String getSectionid() {
        return sectionid;
    }

    public String getName() {
        return name;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public boolean isEncrypted() {
        return encrypted;
    }
}
