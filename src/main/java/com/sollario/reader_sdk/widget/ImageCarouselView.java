/*
 * A sideways carousel of page pictures (ImageCarouselAdapter): items are PageBrowserPages, or
 * pages/editions given as content (setContent). A tapped item goes to the click listeners (a view
 * inside an item, such as its button or a nested page, with the index -1); the
 * item at the carousel's start after a scroll is the main image, told to the carousel listener.
 */
package com.sollario.reader_sdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollario.reader_sdk.adapter.ImageCarouselAdapter;
import com.sollario.reader_sdk.component.object.content.BaseReaderContent;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.PageBrowserPage;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps two lists by position: mItems, the pictures the adapter shows, and mContent, the content
 * they were built from by setContent. Clicks and scroll changes turn an adapter position back into
 * an mContent entry. Calling setItems alone leaves mContent as it was.
 */
public class ImageCarouselView extends RecyclerView {
    public interface ClickListener {
        void onItemClick(@NonNull BaseReaderContent item);
    }

    public interface ImageCarouselListener {
        /**
         * Gets null when the new main position has no content entry, either because no content was
         * set or because the position is past its end.
         */
        void onMainImageChanged(@Nullable BaseReaderContent item);
    }

    /** Told the position of a tapped item. */
    public interface IndexClickListener {
        /**
         * The index is the row's adapter position, or -1 when the tapped view is not a direct
         * child of the carousel.
         */
        void onIndexClicked(View view, int index);
    }

    private List<PageBrowserPage> mItems = new ArrayList<>();
    private List<? extends BaseReaderContent> mContent;
    private ClickListener mClickListener;
    private IndexClickListener mIndexClickListener;
    private ImageCarouselListener mCarouselListener;
    private boolean mPopup;
    /**
     * Starts at -1, so the first settled position at 0 or above always counts as a change and is
     * reported.
     */
    private int mMainIndex = -1;

    public ImageCarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A horizontal layout that is not reversed, so position 0 sits at the carousel's start.
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        setAdapter(new ImageCarouselAdapter());
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The view's parent tells a whole row from a view nested in a row. A row gives its adapter
        // position; any deeper view gives -1. Adapters of other types get no click wiring at all.
        if (adapter instanceof ImageCarouselAdapter) {
            ((ImageCarouselAdapter) adapter).setItemClickListener(v -> onItemClicked(v, v.getParent() == this ? getChildAdapterPosition(v) : -1));
        }
        super.setAdapter(adapter);
    }

    /** A row (its position) or a view inside a row (-1: the view's tags tell what it is) was tapped. */
    private void onItemClicked(View view, int index) {
        // Every tap reaches this listener, including the -1 ones, and it hears before the item
        // listener.
        if (mIndexClickListener != null) {
            mIndexClickListener.onIndexClicked(view, index);
        }
        // Only a real position with matching content reaches the item listener. With three content
        // items, positions 5 and -1 are both dropped.
        if (index >= 0 && mClickListener != null && mContent != null && index < mContent.size()) {
            mClickListener.onItemClick(mContent.get(index));
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // Acts only once scrolling has settled, not on every frame of a fling.
        if (state == SCROLL_STATE_IDLE && getLayoutManager() instanceof LinearLayoutManager) {
            // Returns -1 when no item fits fully in view, for example when items are wider than
            // the carousel. The check below then keeps the old main index.
            int index = ((LinearLayoutManager) getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            // Reports changes only, so settling again on the same start item tells the listener
            // nothing.
            if (index != mMainIndex && index >= 0) {
                mMainIndex = index;
                if (mCarouselListener != null) {
                    mCarouselListener.onMainImageChanged(mContent != null && index < mContent.size() ? mContent.get(index) : null);
                }
            }
        }
    }

    public List<PageBrowserPage> getItems() {
        return mItems;
    }

    public void setItems(List<PageBrowserPage> items) {
        // Null becomes an empty list, so getItems never returns null.
        mItems = items != null ? items : new ArrayList<>();
        if (getAdapter() instanceof ImageCarouselAdapter) {
            ((ImageCarouselAdapter) getAdapter()).setItems(mItems);
        }
    }

    /** Shows pages or editions: each becomes a PageBrowserPage with its picture and number. */
    public void setContent(List<? extends BaseReaderContent> content) {
        // The caller's list is kept as given. One PageBrowserPage is built per item in the same
        // order, so adapter positions index mContent directly.
        mContent = content;
        List<PageBrowserPage> items = new ArrayList<>();
        if (content != null) {
            for (BaseReaderContent item : content) {
                PageBrowserPage page = new PageBrowserPage();
                page.setId(item.getId());
                // Pages carry a name, a picture and a number, and editions a name and a picture
                // but no number. Any other content type gets only its id.
                if (item instanceof BaseReaderPage) {
                    page.setDisplayName(((BaseReaderPage) item).getDisplayName());
                    page.setUrl(((BaseReaderPage) item).getImage());
                    page.setNumber(((BaseReaderPage) item).getPageNum());
                } else if (item instanceof ReaderEdition) {
                    page.setDisplayName(((ReaderEdition) item).getDisplayName());
                    page.setUrl(((ReaderEdition) item).getImage());
                }
                items.add(page);
            }
        }
        // Goes through setItems so the adapter receives the new list too, not just the field.
        setItems(items);
    }

    public void setImageClickListener(ClickListener listener) {
        mClickListener = listener;
    }

    public void setIndexClickListener(IndexClickListener listener) {
        mIndexClickListener = listener;
    }

    public void setOnMainImageChangedListener(ImageCarouselListener listener) {
        mCarouselListener = listener;
    }

    public void setUsePageDisplayName(boolean use) {
        // Only the adapter's flag is set here. Unlike setCurrentPage, nothing asks the adapter to
        // redraw rows.
        if (getAdapter() instanceof ImageCarouselAdapter) {
            ((ImageCarouselAdapter) getAdapter()).mUsePageDisplayName = use;
        }
    }

    public void setUsePageLabel(boolean use) {
        if (getAdapter() instanceof ImageCarouselAdapter) {
            ((ImageCarouselAdapter) getAdapter()).mUsePageLabel = use;
        }
    }

    /** The carousel is shown in a popover (over the reader). */
    public void setPopup(boolean popup) {
        mPopup = popup;
    }

    public boolean isPopup() {
        return mPopup;
    }

    /** Marks the page shown in the reader. */
    public void setCurrentPage(int index) {
        if (getAdapter() instanceof ImageCarouselAdapter) {
            ((ImageCarouselAdapter) getAdapter()).mSelectedIndex = index;
            // Setting the field alone changes nothing on screen. Rebinding every row moves the
            // mark to the new index.
            getAdapter().notifyDataSetChanged();
        }
    }

    public void scrollToSelectedChild(int index, boolean animate) {
        // Negative positions such as -1 are ignored and cause no scroll.
        if (index < 0) {
            return;
        }
        if (animate) {
            // Animates to the position, while scrollToPosition below jumps there at once.
            smoothScrollToPosition(index);
        } else {
            scrollToPosition(index);
        }
    }
}
