/*
 * Even spacing of a grid (or list): horizontalOffset between columns and verticalOffset between
 * rows; with includeEdge the same spacing also runs round the outside of the grid.
 */
package com.sollario.psreadersdk.widget

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ItemOffsetDecoration @JvmOverloads constructor(
    private val horizontalOffset: Int,
    private val verticalOffset: Int,
    private val includeEdge: Boolean = false
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val spans = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1
        val column = position % spans
        if (includeEdge) {
            outRect.left = horizontalOffset - column * horizontalOffset / spans
            outRect.right = (column + 1) * horizontalOffset / spans
            if (position < spans) outRect.top = verticalOffset
            outRect.bottom = verticalOffset
        } else {
            outRect.left = column * horizontalOffset / spans
            outRect.right = horizontalOffset - (column + 1) * horizontalOffset / spans
            if (position >= spans) outRect.top = verticalOffset
        }
    }
}
