/*
 * The page browser carousel's rows: each PageBrowserPage shows its picture (fetched from its url
 * by a small loader here, until the image manager joins) and its label: the display name, the
 * page label ("Page n") or the page number, as the carousel asks. The selected page is marked.
 */
package com.sollario.reader_sdk.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sollario.reader_sdk.component.object.content.PageBrowserPage;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.component.viewholders.BaseRecyclerViewVH;
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R;

import java.io.InputStream;
import java.net.URL;

public class ImageCarouselAdapter extends BaseRecyclerViewAdapter {
    public boolean mUsePageDisplayName;
    public boolean mUsePageLabel;
    public int mSelectedIndex = -1;

    /** A page of the carousel: its picture, label and selection mark. */
    public static class PopupImageVH extends BaseRecyclerViewVH {
        public ImageView imageView;
        public TextView titleView;

        public PopupImageVH(View view, View.OnClickListener listener) {
            super(view, listener);
        }

        @Override
        public void init(View view) {
            imageView = view.findViewById(R.id.carousel_image);
            titleView = view.findViewById(R.id.carousel_title);
        }

        @Override
        public void recycleViewHolder() {
            imageView.setImageDrawable(null);
            imageView.setTag(null);
        }
    }

    public PageBrowserPage getPage(int position) {
        return position >= 0 && position < mItems.size() ? (PageBrowserPage) mItems.get(position) : null;
    }

    @Override
    public int getLayout(int viewType) {
        return R.layout.ps_item_carousel_page;
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View view, int viewType) {
        return new PopupImageVH(view, mItemClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        PageBrowserPage page = getPage(position);
        if (!(holder instanceof PopupImageVH) || page == null) {
            return;
        }
        PopupImageVH vh = (PopupImageVH) holder;
        vh.itemView.setSelected(position == mSelectedIndex);
        vh.titleView.setText(mUsePageDisplayName && page.getDisplayName() != null ? page.getDisplayName()
                : mUsePageLabel ? vh.itemView.getContext().getString(R.string.ps_reader_pageTitle, page.getNumber())
                : String.valueOf(page.getNumber()));
        loadImage(vh.imageView, page.getUrl());
    }

    private static void loadImage(final ImageView view, final String url) {
        if (url == null || url.equals(view.getTag())) {
            return;
        }
        view.setTag(url);
        view.setImageDrawable(null);
        PSThreadManager.getInstance().submit(() -> {
            Bitmap bitmap = null;
            try (InputStream in = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception ignored) {
                // The row stays without a picture.
            }
            final Bitmap image = bitmap;
            view.post(() -> {
                if (image != null && url.equals(view.getTag())) {
                    view.setImageBitmap(image);
                }
            });
        });
    }
}
