/*
 * A header or footer bar built from an IConfigNavigationBar: the left, middle and right items
 * become item views ("text" and "image" here; other types go to handleUnexpectedType), and a tap
 * on an item sends the action of its current state to the reader's action manager unless
 * handleAction takes it. The progress bar shows until every item is ready (images load in the
 * background); then the listener hears that the bar is loaded.
 */
package com.sollario.reader_sdk.component.navigation;

import com.sollario.reader_sdk.ActionRunnable;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.ReaderManagerInstance;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.object.config.IConfigItem;
import com.sollario.reader_sdk.component.object.config.IConfigNavigationBar;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBarItems;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R;

import java.io.InputStream;
import java.net.URL;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class PSNavigationBarView extends FrameLayout {
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_IMAGE = "image";

    public View mRootView;
    public ProgressBar mProgressBar;
    /** Items still to be made ready; each built item takes one off (nested items add theirs). */
    public int mWaitingCount;
    protected ViewGroup mItemsContainer;
    protected View mKeyline;
    private ViewGroup mLeft;
    private ViewGroup mMiddle;
    private ViewGroup mRight;
    private IConfigNavigationBar mNavBarConfig;
    private NavigationBarListener mListener;
    private boolean mLoaded;
    private final Map<IConfigItem, PSConfigItemState> mShownStates = new IdentityHashMap<>();

    /** Told about the bar; every method has a default. */
    public interface NavigationBarListener {
        default void onLoaded(PSNavigationBarView navigationBar) {
        }
    }

    public PSNavigationBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @LayoutRes
    protected int getLayout() {
        return R.layout.ps_navigation_bar;
    }

    /** Inflates getLayout and finds the bar's parts by their ids (any of them may be missing). */
    protected void init(Context context) {
        mRootView = LayoutInflater.from(context).inflate(getLayout(), this, false);
        addView(mRootView);
        mItemsContainer = mRootView.findViewById(R.id.navigationBar_items);
        mLeft = mRootView.findViewById(R.id.navigationBar_left);
        mMiddle = mRootView.findViewById(R.id.navigationBar_middle);
        mRight = mRootView.findViewById(R.id.navigationBar_right);
        mKeyline = mRootView.findViewById(R.id.navigationBar_keyline);
        mProgressBar = mRootView.findViewById(R.id.navigationBar_progressBar);
    }

    /** Shows the bar's items, replacing those shown before. */
    public void setup(IConfigNavigationBar config, NavigationBarListener listener) {
        mNavBarConfig = config;
        mListener = listener;
        removeAllItems();
        PSConfigNavigationBarItems items = config != null ? config.getItems() : null;
        mWaitingCount = items != null ? items.getItemCount() : 0;
        setLoaded(false);
        if (items != null) {
            setupItems(mLeft, null, items.getLeft());
            setupItems(mMiddle, null, items.getMiddle());
            setupItems(mRight, null, items.getRight());
        }
        checkLoaded();
    }

    /** Builds the items into the container; bitmapArray holds images at hand, by position. */
    public void setupItems(ViewGroup container, SparseArray<Bitmap> bitmapArray, List<IConfigItem> items) {
        if (container == null || items == null) {
            return;
        }
        for (IConfigItem item : items) {
            try {
                setupItem(container, bitmapArray, item);
            } catch (Throwable t) {
                ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, getClass().getSimpleName(), t));
            }
        }
    }

    private void setupItem(ViewGroup container, SparseArray<Bitmap> bitmapArray, IConfigItem item) {
        PSConfigItemState state = item.getCurrentConfigItemState();
        mShownStates.put(item, state);
        PSNavigationBarItemView view;
        if (TYPE_TEXT.equals(item.getType())) {
            view = setupTextNaviItem(item, state);
        } else if (TYPE_IMAGE.equals(item.getType())) {
            view = setupImageNaviItem(item, state, null);
        } else {
            view = handleUnexpectedType(item, state, bitmapArray, null);
        }
        if (view == null) {
            return;
        }
        view.setParentView(container);
        setupNaviItemLayoutParams(view, item, state);
        setupNaviItemContentViewLayoutParams(view, item, state);
        view.setEnabled(state == null || state.enabled);
        view.setAlpha(view.isEnabled() ? 1f : 0.5f);
        view.setOnClickListener(v -> onItemClicked(item));
        container.addView(view);
    }

    /** Sends the action of the item's current state, unless handleAction takes it. */
    private void onItemClicked(IConfigItem item) {
        PSConfigItemState state = item.getCurrentConfigItemState();
        if (state == null || state.action == null) {
            return;
        }
        Action action = new Action(state.action);
        action.setOrigin(getClass().getSimpleName());
        ReaderManager manager = ReaderManagerInstance.getInstance();
        if (!handleAction(action) && manager != null) {
            manager.getActionManager().notify(action);
        }
    }

    /** Lets the bar act on one of its items' actions itself; true keeps it from the action manager. */
    protected boolean handleAction(Action action) {
        return false;
    }

    /** The view an image item is shown in. */
    protected PSNavigationBarItemView getImageViewForType(IConfigItem item) {
        return new PSNavigationBarItemImageView(getContext(), null);
    }

    /** Shows the state's image (state.url, tinted with tintColor) in the view, or a new one. */
    public PSNavigationBarItemView setupImageNaviItem(IConfigItem item, PSConfigItemState state, PSNavigationBarItemView view) {
        if (view == null) {
            view = getImageViewForType(item);
        }
        View content = view.getContentView();
        if (state != null && content instanceof ImageView) {
            content.setContentDescription(state.label);
            if (state.tintColor != 0) {
                ((ImageView) content).setColorFilter(state.tintColor);
            }
            loadImage((ImageView) content, state.url);
        } else {
            itemReady();
        }
        return view;
    }

    private void loadImage(ImageView imageView, String url) {
        if (TextUtils.isEmpty(url)) {
            itemReady();
            return;
        }
        PSThreadManager.getInstance().submit(() -> {
            Bitmap bitmap = null;
            try (InputStream in = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                ReaderManager.reportError(new ContentException(ContentException.Reason.CONNECTION_ERROR, getClass().getSimpleName(), e));
            }
            final Bitmap image = bitmap;
            post(() -> {
                if (image != null) {
                    imageView.setImageBitmap(image);
                }
                itemReady();
            });
        });
    }

    /** Shows the state's label in its text colour, on its background colour. */
    protected PSNavigationBarItemView setupTextNaviItem(IConfigItem item, PSConfigItemState state) {
        PSNavigationBarItemView view = new PSNavigationBarItemTextView(getContext(), null);
        TextView text = (TextView) view.getContentView();
        if (state != null) {
            text.setText(state.label);
            if (state.textColor != 0) {
                text.setTextColor(state.textColor);
            }
            if (state.backgroundColor != 0) {
                view.setBackgroundColor(state.backgroundColor);
            }
        }
        itemReady();
        return view;
    }

    /** Sizes the item in its row: wrapped, centred, with the state's margins. */
    protected void setupNaviItemLayoutParams(PSNavigationBarItemView view, IConfigItem item, PSConfigItemState state) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        if (state != null) {
            params.leftMargin = state.mMarginLeft;
            params.rightMargin = state.mMarginRight;
        }
        view.setLayoutParams(params);
    }

    /** Sizes the item's content; here the item layouts' own sizes stay. */
    protected void setupNaviItemContentViewLayoutParams(PSNavigationBarItemView view, IConfigItem item, PSConfigItemState state) {
    }

    /** An item of a type this bar does not know is left out. */
    protected PSNavigationBarItemView handleUnexpectedType(IConfigItem item, PSConfigItemState state,
                                                           SparseArray<Bitmap> bitmapArray, PSNavigationBarItemView view) {
        itemReady();
        return null;
    }

    /** Whether the item shows something its state does not tell (then it is built again). */
    protected boolean checkUnhandledDisplayChange(IConfigItem item, PSConfigItemState state) {
        return false;
    }

    /** The items at the given positions may have changed state: their side is built again. */
    public void updateLeftStates(SparseArray<Object> states) {
        updateStates(mLeft, items() != null ? items().getLeft() : null, states);
    }

    public void updateMiddleStates(SparseArray<Object> states) {
        updateStates(mMiddle, items() != null ? items().getMiddle() : null, states);
    }

    public void updateRightStates(SparseArray<Object> states) {
        updateStates(mRight, items() != null ? items().getRight() : null, states);
    }

    private PSConfigNavigationBarItems items() {
        return mNavBarConfig != null ? mNavBarConfig.getItems() : null;
    }

    private void updateStates(ViewGroup side, List<IConfigItem> items, SparseArray<Object> states) {
        if (side == null || items == null || states == null) {
            return;
        }
        for (int i = 0; i < states.size(); i++) {
            int index = states.keyAt(i);
            if (index < 0 || index >= items.size()) {
                continue;
            }
            IConfigItem item = items.get(index);
            PSConfigItemState state = item.getCurrentConfigItemState();
            if (mShownStates.get(item) != state || (state != null && checkUnhandledDisplayChange(item, state))) {
                side.removeAllViews();
                mWaitingCount += items.size();
                setLoaded(false);
                setupItems(side, null, items);
                checkLoaded();
                return;
            }
        }
    }

    public void removeAllItems() {
        for (ViewGroup side : new ViewGroup[]{mLeft, mMiddle, mRight}) {
            if (side != null) {
                side.removeAllViews();
            }
        }
        mShownStates.clear();
    }

    private void itemReady() {
        mWaitingCount--;
        checkLoaded();
    }

    private void checkLoaded() {
        if (mWaitingCount <= 0) {
            setLoaded(true);
        }
    }

    /** Hides the progress bar once loaded, and tells the listener. */
    public void setLoaded(boolean loaded) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(loaded ? View.GONE : View.VISIBLE);
        }
        boolean changed = loaded && !mLoaded;
        mLoaded = loaded;
        if (changed && mListener != null) {
            mListener.onLoaded(this);
        }
    }

    public void hideToolbar(boolean animate) {
        if (!animate) {
            setVisibility(View.GONE);
            return;
        }
        animate().alpha(0f).withEndAction(() -> {
            setVisibility(View.GONE);
            setAlpha(1f);
        });
    }

    /** Gives the bar a new height once the current layout pass is over. */
    public void updateHeight(int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            return;
        }
        params.height = height;
        post(new ActionRunnable(11, this, params));
    }

    public static void applyLayoutParams(PSNavigationBarView view, ViewGroup.LayoutParams params) {
        if (view != null && params != null) {
            view.setLayoutParams(params);
        }
    }

    public IConfigNavigationBar getNavBarConfig() {
        return mNavBarConfig;
    }

    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    public ViewGroup getItemsContainer() {
        return mItemsContainer;
    }

    public View getKeyline() {
        return mKeyline;
    }
}
