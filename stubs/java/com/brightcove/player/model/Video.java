/*
 * Stand-in for the Brightcove player SDK's Video (com.brightcove.player.model.Video): a video's
 * properties (id, name, description, poster, duration in ms) as the catalog found them.
 */
package com.brightcove.player.model;

import java.util.HashMap;
import java.util.Map;

public class Video {
    private final Map<String, Object> properties = new HashMap<>();

    public Video(Map<String, Object> properties) {
        this.properties.putAll(properties);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public String getId() {
        return (String) properties.get("id");
    }

    /** The length in ms; 0 when the catalog gives none. */
    public int getDuration() {
        Object duration = properties.get("duration");
        return duration instanceof Number ? ((Number) duration).intValue() : 0;
    }
}
