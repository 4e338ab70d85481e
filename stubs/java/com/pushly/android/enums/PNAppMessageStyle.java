/*
 * Stand-in for the Pushly SDK's PNAppMessageStyle: a banner or a modal message.
 */
package com.pushly.android.enums;

public enum PNAppMessageStyle {
    BANNER, MODAL
}
