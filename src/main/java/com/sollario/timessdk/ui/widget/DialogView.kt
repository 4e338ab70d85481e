/*
 * Holds the title, body text, positive and negative views of a dialog layout, looked up once its
 * inflation finishes.
 */
package com.sollario.timessdk.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

/**
 * Dialog box for displaying dynamic content
 */
class DialogView(context: Context, attrs: AttributeSet?) : LinearLayoutCompat(context, attrs) {

    var mTitleTV: TextView? = null
    var mTextTV: TextView? = null
    var mPositiveTV: TextView? = null
    var mNegativeTV: TextView? = null

    fun getLayout() = R.layout.view_dialog

    /**
     * The four view fields stay null until inflation completes, and any of them stays null if the
     * layout lacks its id.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        mTitleTV = findViewById(R.id.dialog_title)
        mTextTV = findViewById(R.id.dialog_text)
        mPositiveTV = findViewById(R.id.dialog_positive)
        mNegativeTV = findViewById(R.id.dialog_negative)
    }

    var mContainer: View? = null
}
