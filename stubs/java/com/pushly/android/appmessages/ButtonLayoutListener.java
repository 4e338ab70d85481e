/*
 * Stand-in for the Pushly SDK's ButtonLayoutListener: once the message's button is laid out, a
 * button too wide for the message is made as wide as the message, and the listener goes.
 */
package com.pushly.android.appmessages;

import android.view.ViewTreeObserver;

public class ButtonLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final AppMessagePresenter presenter;

    public ButtonLayoutListener(AppMessagePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onGlobalLayout() {
        presenter.getButton().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        int width = presenter.getView().getWidth();
        if (width > 0 && presenter.getButton().getWidth() > width) presenter.getButton().setWidth(width);
    }
}
