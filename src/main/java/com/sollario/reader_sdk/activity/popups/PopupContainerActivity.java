/*
 * The reader screen with popovers: a fragment that the reader shows over its pages in
 * R.id.popoverContainer, on the back stack, is closed first by back (and so by CLOSE_VIEW),
 * before the menu and the page browser.
 */
package com.sollario.reader_sdk.activity.popups;

import com.sollario.reader_sdk.activity.reader.ReaderContainerActivity;
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R;

public class PopupContainerActivity extends ReaderContainerActivity {
    public static final String TAG = "PS_PopupContainerActivity";

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().findFragmentById(R.id.popoverContainer) != null
                && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate();
        } else {
            super.onBackPressed();
        }
    }
}
