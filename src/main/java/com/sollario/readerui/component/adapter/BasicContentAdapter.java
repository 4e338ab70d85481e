/*
 * Base adapter of the newsstand, archive and search lists: shows content items (editions, pages)
 * in rows of the given layout, with their picture (through the image manager), their date made
 * readable by the date formats, and their name; a row's adapter position is tagged on it
 * (R.id.tag_metaPosition) for the click listener. An item that is loading gets the loading layout,
 * whose touch blocker takes its taps. setItems keeps the list given (not a copy), so a list changed
 * in place shows after a notifyDataSetChanged.
 */
package com.sollario.readerui.component.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.ReaderManagerInstance;
import com.sollario.reader_sdk.component.listener.IBrowsable;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.readerui.component.viewholder.ContentViewHolder;
import com.sollario.readerui.component.viewholder.LoadingContentViewHolder;
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BasicContentAdapter extends RecyclerView.Adapter<ContentViewHolder> {
    public static final int VIEW_TYPE_CONTENT = 1;
    public static final int VIEW_TYPE_LOADING = 2;

    protected final View.OnClickListener mClickListener;
    protected final View.OnClickListener mTouchBlockerListener;
    protected int mLayout = R.layout.ps_item_grid_archive_noshadow;
    protected int mLoadingLayout = R.layout.ps_item_grid_archive_loading_noshadow;
    private List<? extends IContent> mItems;
    public DateFormat inputDateFormat;
    public DateFormat secondInputDateFormat;
    public DateFormat outputDateFormat;

    public BasicContentAdapter(View.OnClickListener clickListener, View.OnClickListener touchBlockerListener) {
        mClickListener = clickListener;
        mTouchBlockerListener = touchBlockerListener;
    }

    public List<? extends IContent> getItems() {
        return mItems;
    }

    public void setItems(List<? extends IContent> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    /** Date patterns: the items' dates as given (two forms tried in turn) and as shown. */
    public void setDateFormats(String input, String inputSecond, String output) {
        inputDateFormat = new SimpleDateFormat(input, Locale.getDefault());
        secondInputDateFormat = new SimpleDateFormat(inputSecond, Locale.getDefault());
        outputDateFormat = new SimpleDateFormat(output, Locale.getDefault());
    }

    public IContent getItem(int position) {
        return mItems != null && position >= 0 && position < mItems.size() ? mItems.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return isLoading(getItem(position)) && mLoadingLayout != 0 ? VIEW_TYPE_LOADING : VIEW_TYPE_CONTENT;
    }

    /** Whether the item is still loading (shown in the loading layout); nothing is, here. */
    protected boolean isLoading(IContent item) {
        return false;
    }

    public int getLayout(int viewType) {
        return viewType == VIEW_TYPE_LOADING ? mLoadingLayout : mLayout;
    }

    @NonNull
    @Override
    public ContentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(getLayout(viewType), parent, false);
        if (viewType == VIEW_TYPE_LOADING) {
            return new LoadingContentViewHolder(view, this::onItemClick, mTouchBlockerListener);
        }
        return new ContentViewHolder(view, this::onItemClick);
    }

    /** A tap on a row goes to the click listener. */
    protected void onItemClick(View view) {
        if (mClickListener != null) {
            mClickListener.onClick(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ContentViewHolder holder, int position) {
        IContent item = getItem(position);
        holder.itemView.setTag(R.id.tag_metaPosition, position);
        if (holder.getText() != null) {
            holder.getText().setText(getText(item));
        }
        if (holder.getTimeStamp() != null) {
            String timeStamp = getTimeStamp(item);
            holder.getTimeStamp().setText(timeStamp);
            holder.getTimeStamp().setVisibility(TextUtils.isEmpty(timeStamp) ? View.GONE : View.VISIBLE);
        }
        ReaderManager manager = ReaderManagerInstance.getInstance();
        if (holder.getImage() != null && manager != null && manager.getImageManager() != null) {
            manager.getImageManager().loadImage(holder.getImage(), getImageUrl(item));
        }
    }

    @Override
    public void onViewRecycled(@NonNull ContentViewHolder holder) {
        holder.recycleViewHolder();
    }

    /** The row's main text: the item's date as shown, or its name when it has no readable date. */
    public String getText(IContent item) {
        if (!(item instanceof IBrowsable)) {
            return null;
        }
        String date = formatDate(((IBrowsable) item).getDate());
        return date != null ? date : ((IBrowsable) item).getName();
    }

    /** The row's second text: the item's name under its date. */
    public String getTimeStamp(IContent item) {
        return item instanceof IBrowsable && formatDate(((IBrowsable) item).getDate()) != null
                ? ((IBrowsable) item).getName() : null;
    }

    public String getImageUrl(IContent item) {
        return item instanceof IBrowsable ? ((IBrowsable) item).getImage() : null;
    }

    /** The date in the output pattern, parsed with the input pattern or the second one; null if neither reads it. */
    public String formatDate(String date) {
        if (TextUtils.isEmpty(date) || outputDateFormat == null) {
            return null;
        }
        for (DateFormat format : new DateFormat[]{inputDateFormat, secondInputDateFormat}) {
            try {
                Date parsed = format.parse(date);
                if (parsed != null) {
                    return outputDateFormat.format(parsed);
                }
            } catch (ParseException ignored) {
                // try the next pattern
            }
        }
        return null;
    }
}
