/*
 * Shows an error popover whose message comes from the "arg_error" argument, with an OK button in
 * the app theme colour that dismisses it. setupArguments stores the message, and setupViews finds
 * the button and the description view. setupComponents then wires them up, and it relies on
 * setupViews having run first, because both views are null until then. Failures are printed and
 * reported, never rethrown.
 */
package com.sollario.timessdk.ui.fragment.reader.popover

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.utilities.ColourUtils
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

open class FragmentErrorMessage : FragmentWorking() {

    open var errorMessage: String? = null
    open var okButton: AppCompatButton? = null
    open var description: AppCompatTextView? = null

    open var dismissListener: IDismissListener? = null
    /** The reader activity's way of being told; it gets this fragment. */
    open var delegate: DismissDelegate? = null

    interface DismissDelegate {
        fun onDismissed(originalCaller: Any?)
    }

    /** The reader-with-toolbar's listener. */
    interface Listener : IDismissListener

    /** The OK button: the host closes the popover (not a retry). */
    fun dismiss() {
        dismissListener?.onDismiss(false)
        delegate?.onDismissed(this)
    }

    final override fun getLayout(): Int {
        return R.layout.fragment_error_message
    }

    final override fun setupArguments(args: Bundle?) {
        super.setupArguments(args)
        try {
            if (args != null) {
                if (args.containsKey("arg_error")) {
                    // A value that is not a String leaves errorMessage null, and the description
                    // then keeps its layout text.
                    errorMessage = args.get("arg_error") as? String
                }
            }
        } catch (th: Throwable) {
            th.printStackTrace()
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, th));
        }
    }

    final override fun setupComponents() {
        super.setupComponents()
        try {
            // Without the button there is no click handler and no colour.
            if (okButton != null) {
                okButton?.setOnClickListener { dismiss(); }
                val colour: String? =
                    SdkManagerInstance.sdkManager?.configModel?.app?.theme
                        ?.primaryColour;
                // Only a missing theme colour string skips this; setBackgroundColor replaces the
                // button's background drawable with a flat colour.
                if (colour != null) {
                    okButton?.setBackgroundColor(ColourUtils.parseColour(colour));
                }
            }
            if (errorMessage != null) {
                description?.setText(errorMessage);
            }
        } catch (th: Throwable) {
            th.printStackTrace()
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, th));
        }
    }

    final override fun setupViews(root: View?) {
        super.setupViews(root)
        if (root != null) {
            try {
                okButton = root.findViewById(R.id.error_okButton)
                description = root.findViewById(R.id.error_description);
            } catch (th: Throwable) {
                th.printStackTrace()
                ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, th));
            }
        }
    }
}
