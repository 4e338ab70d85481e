/*
 * Handles the result of a restart action for a TemplateReaderActivity. On success it restarts the
 * app when the network is up, or shows a dialog when offline. On failure it only hides the working
 * indicator. The dialog's OK button is given this same listener through RetryDialogListener, so
 * one instance serves both the first attempt and the dialog.
 */
package com.sollario.timessdk.ui.activity

import android.app.Dialog

import androidx.appcompat.app.AlertDialog

import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.utilities.Listeners
import com.sollario.utilities.NetworkUtils
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

import app.dialogs.RetryDialogListener

class ActionCompletionListener : Listeners.CompleteFailedListener {

    /**
     * Set once in the constructor; both callbacks act only on this activity.
     */
    private var activity: TemplateReaderActivity

    constructor(activity: TemplateReaderActivity) {
        this.activity = activity
    }

    override fun complete() {
        activity.let {
            try {
                // The working indicator is hidden first, so it is gone whichever branch runs.
                it.hideWorkingFragment()

                //Test for network
                if (NetworkUtils.isNetworkAvailable(it.applicationContext)) {
                    //Online
                    val fragment = TemplateReaderActivity.readerFragmentOf(it)
                    // The reader fragment may be absent; in that case nothing is reset, but the
                    // restart still happens.
                    if (fragment != null) {
                        fragment.resetContents()
                    }
                    TemplateReaderActivity.restartApplication(it, it)
                    return
                } else {
                    //Offline
                    val builder = AlertDialog.Builder(it)
                    builder.setTitle(R.string.restartOffline_title)
                    builder.setMessage(R.string.restartOffline_desc)
                    builder.setCancelable(false)
                    // The dialog text comes from the restartOffline string resources. Cancel
                    // passes no listener, so it only closes the dialog.
                    val networkChangeDialog: Dialog = builder
                            .setPositiveButton(android.R.string.ok, RetryDialogListener(it, activity, this))
                            .setNegativeButton(android.R.string.cancel, null)
                            .create()
                    networkChangeDialog.show()
                    return
                }
            } catch (e: Throwable) {
                // Any error in either branch is reported to ReaderManager instead of being thrown,
                // so the caller of complete never receives it.
                ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, ActionCompletionListener::class.java.simpleName, e))
            }
        }
    }

    /**
     * Failure neither restarts nor prompts; it only hides the working indicator.
     */
    override fun failed() {
        activity.hideWorkingFragment()
    }

}
