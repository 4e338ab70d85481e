/*
 * A navigation bar item that shows a label (its content view is a TextView).
 */
package com.sollario.reader_sdk.component.navigation

import android.content.Context
import android.util.AttributeSet
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

open class PSNavigationBarItemTextView(context: Context?, attrs: AttributeSet?) : PSNavigationBarItemView(context, attrs) {
    override fun getLayout(): Int = R.layout.ps_navigation_bar_item_text
}
