/*
 * A navigation bar item that shows an image (its content view is an ImageView).
 */
package com.sollario.reader_sdk.component.navigation

import android.content.Context
import android.util.AttributeSet
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

open class PSNavigationBarItemImageView(context: Context?, attrs: AttributeSet?) : PSNavigationBarItemView(context, attrs) {
    override fun getLayout(): Int = R.layout.ps_navigation_bar_item_image
}
