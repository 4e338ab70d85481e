/*
 * The app's own tab strip (not a Material class): a TabLayout whose tabs' text takes the size the
 * style gives (setTabTextSize, in sp), for the tabs there now and those added later.
 */
package com.google.android.material.tabs

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView

class CustomTabLayout(context: Context, attrs: AttributeSet?) : TabLayout(context, attrs) {
    private var textSizeSp = 0f

    fun setTabTextSize(size: Float) {
        textSizeSp = size
        for (index in 0 until tabCount) applyTextSize(getTabAt(index))
    }

    override fun addTab(tab: Tab, position: Int, setSelected: Boolean) {
        super.addTab(tab, position, setSelected)
        applyTextSize(tab)
    }

    private fun applyTextSize(tab: Tab?) {
        val view = tab?.view as? ViewGroup ?: return
        if (textSizeSp <= 0f) return
        for (i in 0 until view.childCount) {
            (view.getChildAt(i) as? TextView)?.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp)
        }
    }
}
