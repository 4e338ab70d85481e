/*
 * The page browser carousel's rows: each PageBrowserPage shows its picture (fetched from its url
 * by a small loader here, until the image manager joins), its headline (the page's name, when
 * page titles are shown) and its label: the display name, the page label ("Page n") or the page
 * number, as the carousel asks (bindPageNumber; none when page numbers are hidden). The selected
 * page is marked. Subclasses style rows with the primary and secondary fonts.
 */
package com.sollario.reader_sdk.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sollario.reader_sdk.component.images.ImageOptions;
import com.sollario.reader_sdk.component.object.content.PageBrowserPage;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.component.viewholders.BaseRecyclerViewVH;
import com.sollario.reader_sdk.util.PSLanguageTranslations;
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R;

import java.io.InputStream;
import java.net.URL;

public class ImageCarouselAdapter extends BaseRecyclerViewAdapter {
    public boolean mUsePageDisplayName;
    public boolean mUsePageLabel;
    public int mSelectedIndex = -1;
    public boolean mShowPageNumbers = true;
    public boolean mShowPageTitles;
    public Typeface mPrimaryFont;
    public Typeface mSecondaryFont;
    public ImageOptions mImageOptions;

    public ImageCarouselAdapter() {
    }

    public ImageCarouselAdapter(ImageOptions options) {
        initImageOptions(options);
    }

    /** How the rows' pictures show (scale types). */
    public void initImageOptions(ImageOptions options) {
        mImageOptions = options;
    }

    /** A page of the carousel: its picture, headline, label and selection mark. */
    public static class PopupImageVH extends BaseRecyclerViewVH {
        public ImageView imageView;
        public TextView titleView;
        public TextView headline;
        public TextView pageNumber;

        public PopupImageVH(View view, View.OnClickListener listener) {
            super(view, listener);
        }

        @Override
        public void init(View view) {
            imageView = view.findViewById(R.id.carousel_image);
            titleView = view.findViewById(R.id.carousel_title);
            headline = view.findViewById(R.id.carousel_headline);
            pageNumber = view.findViewById(R.id.carousel_pageNumber);
            if (pageNumber == null) {
                pageNumber = titleView;
            }
        }

        @Override
        public void recycleViewHolder() {
            imageView.setImageDrawable(null);
            imageView.setTag(null);
        }
    }

    /** The row of a page picture with its label. */
    public static class ImageViewHolder extends PopupImageVH {
        public ImageViewHolder(View view, View.OnClickListener listener) {
            super(view, listener);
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
        return new ImageViewHolder(view, mItemClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        doBindForViewHolder(holder, position, getPage(position));
    }

    /** Shows the page in the row at the position (also rows made outside the list). */
    public void doBindForViewHolder(RecyclerView.ViewHolder holder, int position, PageBrowserPage page) {
        if (!(holder instanceof PopupImageVH) || page == null) {
            return;
        }
        PopupImageVH vh = (PopupImageVH) holder;
        vh.itemView.setSelected(position == mSelectedIndex);
        vh.itemView.setTag(R.id.tag_itemConfig, page);
        if (vh.headline != null) {
            vh.headline.setText(page.getName());
            vh.headline.setVisibility(mShowPageTitles ? View.VISIBLE : View.GONE);
        }
        bindPageNumber(holder, position, PSLanguageTranslations.getInstance(), page);
        if (vh.imageView != null) {
            if (mImageOptions != null && mImageOptions.getLoadedScaleType() != null) {
                vh.imageView.setScaleType(mImageOptions.getLoadedScaleType());
            }
            loadImage(vh.imageView, page.getUrl());
        }
    }

    /** The row's label: the display name, the page label or the page number; none when numbers are hidden. */
    public void bindPageNumber(RecyclerView.ViewHolder holder, int position, PSLanguageTranslations translations, PageBrowserPage page) {
        TextView label = holder instanceof PopupImageVH ? ((PopupImageVH) holder).pageNumber : null;
        if (label == null || page == null) {
            return;
        }
        label.setVisibility(mShowPageNumbers ? View.VISIBLE : View.GONE);
        label.setText(mUsePageDisplayName && page.getDisplayName() != null ? page.getDisplayName()
                : mUsePageLabel ? label.getContext().getString(R.string.ps_reader_pageTitle, page.getNumber())
                : String.valueOf(page.getNumber()));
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
