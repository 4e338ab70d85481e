/*
 * Stand-in for the Brightcove player SDK's BrightcoveMediaController: the player's controls,
 * shown on a tap and hidden after the show/hide timeout (0 keeps them shown).
 */
package com.brightcove.player.mediacontroller;

import android.view.View;

public class BrightcoveMediaController {
    public static final int DEFAULT_TIMEOUT = 3000;
    private final View controls;
    private int showHideTimeout = DEFAULT_TIMEOUT;
    private final Runnable hider = this::hide;

    public BrightcoveMediaController(View controls) {
        this.controls = controls;
    }

    public void show() {
        controls.setVisibility(View.VISIBLE);
        controls.removeCallbacks(hider);
        if (showHideTimeout > 0) controls.postDelayed(hider, showHideTimeout);
    }

    public void hide() {
        controls.removeCallbacks(hider);
        controls.setVisibility(View.GONE);
    }

    public boolean isShowing() {
        return controls.getVisibility() == View.VISIBLE;
    }

    public void setShowHideTimeout(int timeout) {
        showHideTimeout = timeout;
    }

    public void removeListeners() {
        controls.removeCallbacks(hider);
        controls.setOnClickListener(null);
    }
}
