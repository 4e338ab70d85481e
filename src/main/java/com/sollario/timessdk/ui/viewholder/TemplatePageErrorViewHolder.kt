/*
 * Shows an error card for a template page. The user message goes to the card's main text, and a
 * debug panel is revealed with the error name, the request URL and any Volley failure details.
 * setupErrorCard looks up the debug views inside the card's root, and showError relies on them,
 * leaving the debug text untouched when they were not found. Errors from either step are reported
 * through ReaderManager.
 */
package com.sollario.timessdk.ui.viewholder

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.android.volley.VolleyError
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.viewholders.PopupErrorCardVH
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

open class TemplatePageErrorViewHolder  (parent: ViewGroup, retryOnClickListener: View.OnClickListener?,
                                         onClickListener: View.OnClickListener?) :
    PopupErrorCardVH(parent, retryOnClickListener, onClickListener){

    var debugText: AppCompatTextView? = null
    var debugOptions: ViewGroup? = null

    /**
     * Supplies the layout the base card inflates; it must contain the debug panel and debug text
     * ids looked up in setupErrorCard.
     */
    final override fun getErrorCardLayout(): Int {
        return R.layout.item_template_errorcard
    }

    final override fun setupErrorCard() {
        super.setupErrorCard()
        try {
            if(mRootView != null) {
                debugOptions = mRootView?.findViewById(R.id.templatePage_error_debugOptions)
                // debugText is searched for only inside debugOptions, so it stays null whenever
                // the panel is absent.
                if (debugOptions != null) {
                    debugText =
                        debugOptions?.findViewById(R.id.templatePage_error_debugText)
                }
            }
        } catch (e : Throwable) {
            ReaderManager.reportError(
                ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e)
            )
        }
    }

    fun showError(e: ContentException?) {
        try {
            if (e != null) {
                mTextView?.let {
                    it.text = e.error.getUserMsg(it.context).toString()
                }
                if (debugOptions != null) {
                    if (debugOptions?.visibility != View.VISIBLE) {
                        // The visibility change is posted to the view's queue, so it takes effect
                        // after this call returns rather than immediately.
                        debugOptions?.post(Runnable { debugOptions?.visibility = View.VISIBLE })
                    }
                }

                //Show the network error details if available
                val errorParam = e.params?.get("arg_error")
                var volleyError: VolleyError? = null
                // The stored value is used as a VolleyError only when the key exists and holds
                // that type; anything else leaves volleyError null.
                if (e.params != null && e.params?.containsKey("arg_error") == true
                    && errorParam is VolleyError
                ) {
                    volleyError = errorParam
                }
                debugText?.let {
                    val code = e.error?.name + " : "
                val url = e.params?.get("arg_url")
                val reason = volleyError?.message + ", HTTP "
                val httpCode = volleyError?.networkResponse?.statusCode
                // For a VolleyError with message "timeout" and status 404, the text after the line
                // break reads "timeout, HTTP 404".
                it.text = code + url + " \r\n "+ reason +  httpCode
            }
        }} catch (e : Throwable) {
            ReaderManager.reportError(
                ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e)
            )
        }
    }
}
