/*
 * Base of the reader's content model: every item has an id. Items are parsed from JSON, kept in
 * SQLite and passed in intents, so they are plain serializable data.
 */
package com.sollario.reader_sdk.component.object.content;

import java.io.Serializable;

public class BaseContent implements IContent, Serializable {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
