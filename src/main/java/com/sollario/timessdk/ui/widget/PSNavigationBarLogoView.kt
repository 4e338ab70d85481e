/*
 * Navigation bar image item that only swaps in the logo layout; all image handling comes from
 * PSNavigationBarItemImageView.
 */
package com.sollario.timessdk.ui.widget

import android.content.Context
import android.util.AttributeSet
import com.sollario.reader_sdk.component.navigation.PSNavigationBarItemImageView
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

open class PSNavigationBarLogoView(context: Context?, attrs: AttributeSet?) :  PSNavigationBarItemImageView(context, attrs) {

    override fun getLayout(): Int {
        return R.layout.navigation_bar_logo
    }

}
