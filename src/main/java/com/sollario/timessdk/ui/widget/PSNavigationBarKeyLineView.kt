/*
 * Navigation bar item that inflates a key line layout and exposes the inflated root itself as its
 * content view.
 */
package com.sollario.timessdk.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.sollario.reader_sdk.component.navigation.PSNavigationBarItemView
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

open class PSNavigationBarKeyLineView(context: Context?, attrs: AttributeSet?) :  PSNavigationBarItemView(context, attrs) {

    override fun getLayout(): Int {
        return R.layout.navigation_bar_keyline
    }

    /**
     * Returns the root directly because custom content goes straight into it, with no inner
     * container.
     */
    override fun getContentView(): View {
        return mRootView
    }
}
