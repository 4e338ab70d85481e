/*
 * Content that belongs to an edition (pages, page collections): the edition's guid.
 */
package com.sollario.reader_sdk.component.object.content;

public class BaseReaderContent extends BaseContent {
    private String editionGuid;

    public String getEditionGuid() {
        return editionGuid;
    }

    public void setEditionGuid(String editionGuid) {
        this.editionGuid = editionGuid;
    }
}
