/*
 * The reader's colours and fonts by key ("reader_primary", "reader_text_primary",
 * "reader_icon_primary", ...): a key the theme defines wins over the caller's default.
 */
package com.sollario.reader_sdk.component.styling;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

public interface IStylingManager {
    int getColor(String key);

    int getColor(String key, int defaultColor);

    void applyBackgroundColor(View view, String key);

    void applyBackgroundColor(View view, String key, int defaultColor);

    void applyTextColor(TextView view, String key);

    void applyTextColor(TextView view, String key, int defaultColor);

    void applyImageTint(View view, String key);

    void applyImageTint(View view, String key, int defaultColor);

    Typeface getFont(String fontName);

    /** Tints with the colour of key for the state (key_state, e.g. "reader_secondary_active"), else of key, else defaultColor. */
    void applyImageTint(View view, String key, String stateName, int defaultColor);
}
