/*
 * Spacing of a list or grid: headerOffset above the first row and footerOffset below the last.
 */
package com.sollario.readerui.widget

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class PSItemOffsetDecoration : RecyclerView.ItemDecoration() {
    var headerOffset = 0
    var footerOffset = 0

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // A view with no adapter position, such as one being removed, gets no offsets from here.
        if (position == RecyclerView.NO_POSITION) return
        // Any layout other than a grid counts as one column.
        val spans = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1
        val count = state.itemCount
        if (position < spans) outRect.top = headerOffset
        // The last row starts at count - 1 - (count - 1) % spans. With 2 columns, 7 items give 6
        // (one item in the row) and 8 items give 6 (two items).
        if (position >= count - (count - 1) % spans - 1) outRect.bottom = footerOffset
    }
}
