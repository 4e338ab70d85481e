/*
 * Stand-in for the Brightcove player SDK's EventListener: told of each event it listens to.
 */
package com.brightcove.player.event;

public interface EventListener {
    void processEvent(Event event);
}
