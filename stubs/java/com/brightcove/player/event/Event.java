/*
 * Stand-in for the Brightcove player SDK's Event (com.brightcove.player.event.Event), which no
 * registry serves: an event type with its properties.
 */
package com.brightcove.player.event;

import java.util.HashMap;
import java.util.Map;

public class Event {
    private final String type;
    public final Map<String, Object> properties = new HashMap<>();

    public Event(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
