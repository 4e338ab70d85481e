/*
 * Base of the reader's list rows: hands the row's clicks to the given listener and finds the
 * row's views in init, which subclasses extend.
 */
package com.sollario.reader_sdk.component.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class BaseRecyclerViewVH(itemView: View, clickListener: View.OnClickListener?) : RecyclerView.ViewHolder(itemView) {

    init {
        if (clickListener != null) itemView.setOnClickListener(clickListener)
        @Suppress("LeakingThis")
        init(itemView)
    }

    open fun init(itemView: View) {}

    /** Called when the row is recycled, to drop what it showed. */
    open fun recycleViewHolder() {}
}
