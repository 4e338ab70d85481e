/*
 * Base of the reader's list adapters: holds the items, makes each row from getLayout(viewType)
 * and getViewHolder, hands row clicks to the item click listener, and lets recycled rows drop what
 * they showed.
 */
package com.sollario.reader_sdk.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sollario.reader_sdk.component.viewholders.BaseRecyclerViewVH;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected final List<Object> mItems = new ArrayList<>();
    protected View.OnClickListener mItemClickListener;

    public List<Object> getItems() {
        return mItems;
    }

    public void setItems(List<?> items) {
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void setItemClickListener(View.OnClickListener listener) {
        mItemClickListener = listener;
    }

    public abstract int getLayout(int viewType);

    public abstract RecyclerView.ViewHolder getViewHolder(View view, int viewType);

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(getLayout(viewType), parent, false);
        return getViewHolder(view, viewType);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof BaseRecyclerViewVH) {
            ((BaseRecyclerViewVH) holder).recycleViewHolder();
        }
        super.onViewRecycled(holder);
    }

    /** The list is going away: the items go. */
    public void onAdapterDestroyed() {
        mItems.clear();
    }
}
