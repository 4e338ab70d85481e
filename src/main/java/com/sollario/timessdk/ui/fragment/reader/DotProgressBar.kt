/*
 * A row of dots, one a page, the current one drawn in the highlight colour.
 */
package com.sollario.timessdk.ui.fragment.reader

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class DotProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /**
     * Read-only outside; only setDots changes count and selected, and each change redraws.
     */
    var count = 0
        private set
    var selected = 0
        private set
    private var highlight = Color.WHITE
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setDots(count: Int, selected: Int) {
        this.count = count
        this.selected = selected
        invalidate()
    }

    fun setDotHighlightColour(colour: Int) {
        highlight = colour
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // The radius is a quarter of the height and the dot centres are 4r apart, so the gap
        // between dots is one diameter.
        val r = height / 4f
        // The row spans (4·count − 2)·r and is centred; for example, height 20 gives r 5, and with
        // 3 dots in width 100 the row is 50 wide, so the centres fall at 30, 50 and 70.
        val start = (width - (count * 4 - 2) * r) / 2 + r
        for (i in 0 until count) {
            // A selected value outside 0 until count leaves every dot gray.
            paint.color = if (i == selected) highlight else Color.GRAY
            canvas.drawCircle(start + i * 4 * r, height / 2f, r, paint)
        }
    }
}
