/*
 * Stand-in for the Pushly SDK's PopupWindowListener: told when the message's popup window is
 * made; a message that is already gone closes it at once.
 */
package com.pushly.android.appmessages;

import android.widget.PopupWindow;

public class PopupWindowListener {
    private final AppMessagePresenter presenter;

    public PopupWindowListener(AppMessagePresenter presenter) {
        this.presenter = presenter;
    }

    public void onPopupCreated(PopupWindow window) {
        if (presenter.isDestroyed()) window.dismiss();
    }
}
