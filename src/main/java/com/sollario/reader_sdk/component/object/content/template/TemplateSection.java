/*
 * A section of a template edition (News, Sport...): its guid, name and colour.
 */
package com.sollario.reader_sdk.component.object.content.template;

import com.sollario.reader_sdk.component.object.content.BaseContent;

public class TemplateSection extends BaseContent {
    private String sectionGuid;
    private String name;
    private String colour;

    public String getSectionGuid() {
        return sectionGuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColour() {
        return colour;
    }

    public void setColour(String colour) {
        this.colour = colour;
    }
}
