/*
 * Spacing of a settings menu list: a margin above the first row (dividerTopMargin) and on both
 * sides of every row, and a divider line of dividerHeight pixels below each row but the last
 * (below the last too when showLastDivider).
 */
package com.sollario.timessdk.ui.widget

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SettingsMenuItemDecoration(
    private val dividerHeight: Int,
    private val horizontalMargin: Int,
    private val showLastDivider: Boolean
) : RecyclerView.ItemDecoration() {
    var dividerTopMargin = 0
    private val paint = Paint().apply { color = Color.LTGRAY }

    private fun hasDivider(parent: RecyclerView, position: Int): Boolean =
        dividerHeight > 0 && (showLastDivider || position < (parent.adapter?.itemCount ?: 0) - 1)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        outRect.set(horizontalMargin, if (position == 0) dividerTopMargin else 0, horizontalMargin,
            if (hasDivider(parent, position)) dividerHeight else 0)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (hasDivider(parent, parent.getChildAdapterPosition(child))) {
                c.drawRect(child.left.toFloat(), child.bottom.toFloat(), child.right.toFloat(),
                    (child.bottom + dividerHeight).toFloat(), paint)
            }
        }
    }
}
