/*
 * Base of the reader's list rows: hands the row's clicks to the given listener and finds the
 * row's views in init, which subclasses extend; the adapter binds a row's data with
 * bindDataToViewHolder and then refreshViews.
 */
package com.sollario.reader_sdk.component.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseRecyclerViewVH extends RecyclerView.ViewHolder {
    protected View.OnClickListener mClickListener;

    public BaseRecyclerViewVH(View itemView, View.OnClickListener clickListener) {
        super(itemView);
        mClickListener = clickListener;
        if (clickListener != null) {
            itemView.setOnClickListener(clickListener);
        }
        init(itemView);
    }

    public void init(View itemView) {
    }

    /** Called when the row is recycled, to drop what it showed. */
    public void recycleViewHolder() {
    }

    /** Shows data, the item at position. */
    public void bindDataToViewHolder(Object data, int position) {
    }

    /** Paints the row again (after a style change). */
    public void refreshViews() {
    }
}
