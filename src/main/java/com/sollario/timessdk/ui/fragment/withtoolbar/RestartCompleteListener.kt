/*
 * Reacts to the end of a restart-related operation (the DeleteCallback of the delete-all-data
 * dialog). On success it resets the fragment's state,
 * then restarts the app through ReaderManager when a network is available. Offline, it shows an
 * OK/Cancel dialog instead. On failure it only resets state.
 */
package com.sollario.timessdk.ui.fragment.withtoolbar

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.utilities.Listeners
import com.sollario.utilities.NetworkUtils
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R
import app.dialogs.RetryDialogListener

class RestartCompleteListener(val fragment: EditionsWithToolbarFragment, val context: Context) : Listeners.CompleteFailedListener {

    override fun complete() {
        try {
            fragment.closeFragment()

            // Connectivity is checked with the fragment's context, while the dialog below is built
            // with the constructor's context.
            if (NetworkUtils.isNetworkAvailable(fragment.context)) {
                ReaderManager.restartApp(fragment.activity)
            } else {
                val builder = AlertDialog.Builder(context)
                builder.setTitle(R.string.restartOffline_title)
                builder.setMessage(R.string.restartOffline_desc)
                builder.setCancelable(false)
                val dialog = builder
                        .setPositiveButton(android.R.string.ok, RetryDialogListener(3, fragment, this))
                        .setNegativeButton(android.R.string.cancel, null).create()

                dialog.show()
            }
        } catch (throwable: Throwable) {
            ReaderManager.reportError(
                    ContentException(
                            ContentException.Reason.EXCEPTION,
                            RestartCompleteListener::class.java.simpleName,
                            throwable
                    )
            )
        }
    }

    override fun failed() {
        // Failure skips both the restart and the dialog.
        fragment.closeFragment()
    }

}
