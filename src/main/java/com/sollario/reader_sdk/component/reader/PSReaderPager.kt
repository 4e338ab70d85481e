/*
 * The reader's pager: pages sideways through the edition's page groups. Paging can be switched
 * off (a zoomed page or a blocked reader keeps its swipes).
 */
package com.sollario.reader_sdk.component.reader

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

open class PSReaderPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {
    var pagingEnabled = true

    fun enablePageSwipe(enable: Boolean) {
        pagingEnabled = enable
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = pagingEnabled && super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(ev: MotionEvent): Boolean = pagingEnabled && super.onTouchEvent(ev)
}
