/*
 * Turns a dialog button press into one of several actions, chosen by the integer kind fixed at
 * construction, with the two untyped payload fields cast to the types that branch expects. Kind 0
 * passes an edit text's contents to an SdkManager, kind 1 resets the reader and restarts toward a
 * target activity, kind 2 shows a working dialog and starts a data deletion, kind 3 restarts the
 * app, and any other value forwards a switch's state to a settings toggle holder. The branches for
 * kinds 0 to 3 catch anything thrown and report it through ReaderManager.reportError, so the click
 * does not crash.
 */
package app.dialogs

import android.content.Context
import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.timessdk.sdk.SdkManager
import com.sollario.timessdk.ui.activity.ActionCompletionListener
import com.sollario.timessdk.ui.activity.TemplateReaderActivity
import com.sollario.timessdk.ui.fragment.withtoolbar.RestartCompleteListener
import com.sollario.timessdk.ui.fragment.withtoolbar.EditionsWithToolbarFragment
import com.sollario.timessdk.ui.viewholder.SettingsMenuToggleViewHolder
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

// Shared dialog click listener; [kind] selects which action runs on [first] and [second].
class RetryDialogListener : DialogInterface.OnClickListener {

    /**
     * Selects the branch in onClick and must agree with what is stored in first and second, or the
     * casts there throw ClassCastException.
     */
    @JvmField
    val kind: Int
    /**
     * Payloads whose types depend on kind, for example an EditText and an SdkManager for kind 0.
     */
    @JvmField
    val first: Any?
    @JvmField
    val second: Any?

    constructor(kind: Int, first: Any?, second: Any?) {
        this.kind = kind
        this.first = first
        this.second = second
    }

    /**
     * Always produces kind 1, so onClick takes the reset-and-restart branch with activity as first
     * and targetActivity as second.
     */
    constructor(activity: TemplateReaderActivity, targetActivity: TemplateReaderActivity, builder: ActionCompletionListener) {
        kind = 1
        first = activity
        second = targetActivity
    }

    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            0 -> {
                // The casts sit outside the try, so a payload of the wrong type throws instead of
                // being reported.
                val dialogEditText = first as EditText
                val sdkManager = second as SdkManager
                try {
                    // The text is read when the button is pressed, so whatever the user typed up
                    // to then is applied.
                    sdkManager.applyInputText(dialogEditText.text.toString())
                } catch (e: Throwable) {
                    ReaderManager.reportError(
                        ContentException(
                            ContentException.Reason.EXCEPTION,
                            sdkManager.javaClass.simpleName,
                            e
                        )
                    )
                }
            }

            1 -> {
                val activity = first as TemplateReaderActivity
                val targetActivity = second as TemplateReaderActivity
                try {
                    // If no reader fragment is found the safe call skips the reset, and the
                    // restart still runs.
                    TemplateReaderActivity.readerFragmentOf(activity)?.resetContents()
                    TemplateReaderActivity.restartApplication(activity, targetActivity)
                } catch (e: Throwable) {
                    // The error is tagged with ActionCompletionListener's class name, not with the
                    // activity's.
                    ReaderManager.reportError(
                        ContentException(
                            ContentException.Reason.EXCEPTION,
                            ActionCompletionListener::class.java.simpleName,
                            e
                        )
                    )
                }
            }

            2 -> {
                val fragment = first as EditionsWithToolbarFragment
                val context = second as Context
                try {
                    // The working dialog is shown before deletion starts, and deleteData receives
                    // a RestartCompleteListener built from the fragment and the context.
                    fragment.showWorkingDialog(fragment.getString(R.string.dataManagement_deleting))
                    // If the fragment has no activity or no SdkManager is registered, nothing is
                    // deleted, although the working dialog has already been shown.
                    fragment.activity?.let { activity ->
                        SdkManagerInstance.sdkManager
                            ?.deleteData(activity as AppCompatActivity, RestartCompleteListener(fragment, context))
                    }
                } catch (e: Throwable) {
                    ReaderManager.reportError(
                        ContentException(
                            ContentException.Reason.EXCEPTION,
                            fragment.javaClass.simpleName,
                            e
                        )
                    )
                }
            }

            3 -> {
                val fragment = first as EditionsWithToolbarFragment
                val callback = second as RestartCompleteListener
                try {
                    // Only the fragment's activity is used here, and it goes straight to
                    // ReaderManager.restartApp.
                    ReaderManager.restartApp(fragment.activity)
                } catch (e: Throwable) {
                    ReaderManager.reportError(
                        ContentException(
                            ContentException.Reason.EXCEPTION,
                            RestartCompleteListener::class.java.simpleName,
                            e
                        )
                    )
                }
            }

            else -> {
                // Every kind other than 0 to 3 lands here, and this branch has no try, so a
                // failure propagates out of onClick.
                val holder = first as SettingsMenuToggleViewHolder
                val checkbox = second as SwitchCompat
                holder.notifyToggleAction(checkbox.isChecked)
            }
        }
    }
}
