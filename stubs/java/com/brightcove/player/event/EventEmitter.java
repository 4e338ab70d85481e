/*
 * Stand-in for the Brightcove player SDK's EventEmitter, which no registry serves: listeners by
 * event type, some for one event only (once); emit tells them, off stops all of them.
 */
package com.brightcove.player.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EventEmitter {
    private static class Entry {
        final String type;
        final EventListener listener;
        final boolean once;

        Entry(String type, EventListener listener, boolean once) {
            this.type = type;
            this.listener = listener;
            this.once = once;
        }
    }

    private final List<Entry> entries = new ArrayList<>();
    private boolean enabled = true;

    public void on(String type, EventListener listener) {
        entries.add(new Entry(type, listener, false));
    }

    public void once(String type, EventListener listener) {
        entries.add(new Entry(type, listener, true));
    }

    /** Drops every listener and ignores later events. */
    public void off() {
        entries.clear();
        enabled = false;
    }

    public void emit(String type, Map<String, Object> properties) {
        if (!enabled) return;
        Event event = new Event(type);
        if (properties != null) event.properties.putAll(properties);
        for (Entry entry : new ArrayList<>(entries)) {
            if (entry.type.equals(type)) {
                if (entry.once) entries.remove(entry);
                entry.listener.processEvent(event);
            }
        }
    }
}
