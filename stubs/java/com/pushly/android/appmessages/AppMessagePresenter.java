/*
 * Stand-in for the Pushly SDK's AppMessagePresenter, which no registry serves: builds an app
 * message's view and button and holds the popup window it is shown in until it is destroyed
 * (the button or a dismissal).
 */
package com.pushly.android.appmessages;

import android.content.Context;
import android.widget.Button;
import android.widget.PopupWindow;

import com.pushly.android.AppMessageView;
import com.pushly.android.models.PNAppMessage;

public class AppMessagePresenter {
    private final Context context;
    private final PNAppMessage message;
    private final AppMessageView view;
    private final Button button;
    private PopupWindow popupWindow;
    private boolean destroyed;

    public AppMessagePresenter(Context context, PNAppMessage message) {
        this.context = context;
        this.message = message;
        view = new AppMessageView(context, message.title, message.body);
        button = new Button(context);
        button.setText(message.buttonLabel);
        button.setOnClickListener(v -> destroy());
        view.addView(button);
    }

    public Context getContext() {
        return context;
    }

    public PNAppMessage getMessage() {
        return message;
    }

    public AppMessageView getView() {
        return view;
    }

    public Button getButton() {
        return button;
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    public void setPopupWindow(PopupWindow window) {
        popupWindow = window;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /** Closes the message for good. */
    public void destroy() {
        if (destroyed) return;
        destroyed = true;
        if (popupWindow != null && popupWindow.isShowing()) popupWindow.dismiss();
        popupWindow = null;
    }
}
