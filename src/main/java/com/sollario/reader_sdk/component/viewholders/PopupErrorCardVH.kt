/*
 * A list row that shows an error card (getErrorCardLayout): its message and a retry button that
 * calls the retry listener.
 */
package com.sollario.reader_sdk.component.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

/**
 * The base constructor runs init(itemView) before this class's init block, so the card's views are
 * looked up in setupErrorCard.
 */
open class PopupErrorCardVH(parent: ViewGroup, val retryOnClickListener: View.OnClickListener?, onClickListener: View.OnClickListener?) :
    BaseRecyclerViewVH(FrameLayout(parent.context), onClickListener) {
    var mRootView: View? = null
    var mTextView: TextView? = null
    var mRetryButton: View? = null

    init {
        // With attachToRoot true, inflate returns the FrameLayout itemView, so lookups start from
        // there.
        mRootView = LayoutInflater.from(parent.context).inflate(getErrorCardLayout(), itemView as ViewGroup, true)
        setupErrorCard()
    }

    open fun getErrorCardLayout(): Int = R.layout.ps_item_errorcard

    /**
     * An overriding layout must contain errorCard_text and errorCard_retry; otherwise these fields
     * stay null and retry is never wired.
     */
    open fun setupErrorCard() {
        mTextView = mRootView?.findViewById(R.id.errorCard_text)
        mRetryButton = mRootView?.findViewById(R.id.errorCard_retry)
        mRetryButton?.setOnClickListener(retryOnClickListener)
    }
}
