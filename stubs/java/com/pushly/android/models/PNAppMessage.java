/*
 * Stand-in for the Pushly SDK's PNAppMessage, which no registry serves: an app message's text,
 * button, style and position, and whether the user may dismiss it.
 */
package com.pushly.android.models;

import android.content.Context;

import com.pushly.android.enums.PNAppMessagePosition;
import com.pushly.android.enums.PNAppMessageStyle;

public class PNAppMessage {
    public final String title;
    public final String body;
    public final String buttonLabel;
    private final PNAppMessageStyle style;
    private final PNAppMessagePosition position;
    private final boolean dismissible;

    public PNAppMessage(String title, String body, String buttonLabel, PNAppMessageStyle style, PNAppMessagePosition position, boolean dismissible) {
        this.title = title;
        this.body = body;
        this.buttonLabel = buttonLabel;
        this.style = style;
        this.position = position;
        this.dismissible = dismissible;
    }

    public boolean getShowButton() {
        return buttonLabel != null && !buttonLabel.isEmpty();
    }

    public PNAppMessageStyle getStyle() {
        return style;
    }

    /** A modal shows in the centre whatever position it names. */
    public PNAppMessagePosition getPosition(Context context) {
        return style == PNAppMessageStyle.MODAL ? PNAppMessagePosition.CENTER : position;
    }

    public boolean isDismissible() {
        return dismissible;
    }

    /** Only a full-screen message takes a panel window of its own. */
    public boolean usesPanelWindow() {
        return position == PNAppMessagePosition.FULL;
    }
}
