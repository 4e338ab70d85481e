/*
 * An image of a template article, in full and small sizes.
 */
package com.sollario.reader_sdk.component.object.content.template;

import com.sollario.reader_sdk.component.object.content.BaseContent;

public class TemplateImage extends BaseContent {
    private String image;
    private String imageSmall;

    public String getImage() {
        return image;
    }

    public String getImageSmall() {
        return imageSmall;
    }
}
