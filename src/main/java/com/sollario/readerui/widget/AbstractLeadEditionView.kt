/*
 * Base of the view that shows a publication's lead edition above its archive; release lets go of
 * what it shows when the screen goes.
 */
package com.sollario.readerui.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

abstract class AbstractLeadEditionView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    open fun release() {
        removeAllViews()
    }
}
