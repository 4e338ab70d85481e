/*
 * Stand-in for the Osano consent SDK's ConsentTimerDialogFragment (the consent dialog; the SDK is
 * served by no registry). It asks for consent and closes by itself when its timer runs out; e is
 * its controller (the member names the app calls), whose a() closes it, consent left unchanged.
 */
package com.osano.mobile_sdk.ui.consent_variant.timer;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class ConsentTimerDialogFragment extends DialogFragment {
    private static final long TIMEOUT_MS = 10000;
    public final Controller e = new Controller();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public class Controller {
        public void a() {
            handler.removeCallbacksAndMessages(null);
            if (isAdded()) dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        handler.postDelayed(e::a, TIMEOUT_MS);
        return new AlertDialog.Builder(requireContext())
                .setMessage("This app uses cookies and similar technologies.")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> e.a())
                .create();
    }
}
