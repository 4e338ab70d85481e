/*
 * Stand-in for the Pushly SDK's PNAppMessagePosition (Pushly app messages, which no registry
 * serves): where an app message shows.
 */
package com.pushly.android.enums;

public enum PNAppMessagePosition {
    TOP, BOTTOM, CENTER, FULL
}
