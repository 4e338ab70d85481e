/*
 * Displays a text message in a simple fragment. setupArguments reads "arg_content", setupViews
 * finds the working_title text view, and setupComponents copies the text into it. The text appears
 * only if titleView has been set before setupComponents runs. Failures are printed and then
 * reported through ReaderManager.reportError.
 */
package com.sollario.timessdk.ui.fragment.reader.popover

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.fragment.BaseFragment
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

open class FragmentWorking : BaseFragment() {

    var content: String? = null
    var titleView: AppCompatTextView? = null

    override fun getLayout(): Int = R.layout.fragment_working

    override fun setupArguments(arguments: Bundle?) {
        super.setupArguments(arguments)
        arguments?.let {
            try {
                if (it.containsKey("arg_content")) {
                    // A non-String value becomes null instead of throwing.
                    content = it.get("arg_content") as? String
                }
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
                ReaderManager.reportError(
                    ContentException(
                        ContentException.Reason.EXCEPTION,
                        javaClass.simpleName,
                        throwable
                    )
                )
            }
        }
    }

    override fun setupComponents() {
        super.setupComponents()
        try {
            // If either the text or the view is still null, the title keeps its layout default.
            content?.also { data ->
                titleView?.also { view ->
                    view.text = data
                }
            }
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    javaClass.simpleName,
                    throwable
                )
            )
        }
    }

    /**
     * Setup view elements.
     */
    override fun setupViews(root: View?) {
        super.setupViews(root)
        root?.let {
            try {
                // The lookup result stays null if the layout has no working_title view.
                titleView = root.findViewById(R.id.working_title)
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
                ReaderManager.reportError(
                    ContentException(
                        ContentException.Reason.EXCEPTION,
                        javaClass.simpleName,
                        throwable
                    )
                )
            }
        }
    }

}
