/*
 * The reader screen with popovers: a fragment shown over the reader in R.id.popoverContainer
 * (showPopover) is closed first by back, before the menu and the page browser.
 */
package com.sollario.reader_sdk.activity.popups;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.sollario.reader_sdk.activity.reader.ReaderContainerActivity;
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R;

public class PopupContainerActivity extends ReaderContainerActivity {
    public static final String TAG = "PS_PopupContainerActivity";

    public void showPopover(Fragment fragment, String name) {
        getSupportFragmentManager().beginTransaction().add(R.id.popoverContainer, fragment, name).addToBackStack(name).commit();
    }

    public Fragment getPopover() {
        return getSupportFragmentManager().findFragmentById(R.id.popoverContainer);
    }

    public void closePopover() {
        Fragment popover = getPopover();
        if (popover != null && popover.getTag() != null) {
            getSupportFragmentManager().popBackStackImmediate(popover.getTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onBackPressed() {
        if (getPopover() != null) {
            closePopover();
        } else {
            super.onBackPressed();
        }
    }
}
