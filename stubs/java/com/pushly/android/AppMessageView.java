/*
 * Stand-in for the Pushly SDK's AppMessageView: the view of an app message, its title and body
 * over a plain background.
 */
package com.pushly.android;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppMessageView extends LinearLayout {
    public AppMessageView(Context context, String title, String body) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        setPadding(32, 32, 32, 32);
        for (String text : new String[]{title, body}) {
            TextView view = new TextView(context);
            view.setTextColor(Color.BLACK);
            view.setText(text);
            addView(view);
        }
    }
}
