/*
 * Base of the reader's page fragments: shows one page group (a page or a spread) of the reader
 * that holds it. loadContent registers it for the reader's actions, shows the progress bar and
 * asks loadPageContent for the group; the listener hides the progress bar when the content is in,
 * or shows the error.
 */
package com.sollario.reader_sdk.fragment.page;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollario.downloads.components.BaseError;
import com.sollario.reader_sdk.ActionRunnable;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.ReaderManagerInstance;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.IActionListener;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.fragment.BaseFragment;
import com.sollario.reader_sdk.fragment.reader.PSReader;
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R;

public abstract class PageFragment extends BaseFragment implements IActionListener {
    public static final String ARG_GROUP_INDEX = "arg_group_index";

    public PageGroup mContent;
    public ProgressBar mProgressBar;
    protected TextView mErrorView;
    protected int mGroupIndex = -1;

    public void setPageGroup(PageGroup group) {
        mContent = group;
    }

    @Override
    protected void setupArguments(Bundle arguments) {
        if (arguments != null) {
            mGroupIndex = arguments.getInt(ARG_GROUP_INDEX, -1);
        }
    }

    @Override
    protected void setupViews(View rootView) {
        mProgressBar = rootView.findViewById(R.id.page_progressBar);
        mErrorView = rootView.findViewById(R.id.page_error);
    }

    @Override
    protected void loadContent() {
        if (mContent == null && getParentFragment() instanceof PSReader) {
            PSReader reader = (PSReader) getParentFragment();
            if (mGroupIndex >= 0 && mGroupIndex < reader.getPageGroups().size()) {
                mContent = reader.getPageGroups().get(mGroupIndex);
            }
        }
        if (mContent == null) {
            return;
        }
        ReaderManagerInstance.getInstance().getActionManager().addObserver(this);
        showProgressBar();
        final PageFragment fragment = this;
        loadPageContent(mContent, new IContentManager.IContentListener() {
            @Override
            public void contentLoadingCompleted() {
                mRootView.post(new ActionRunnable(13, fragment, null));
            }

            @Override
            public void failed(ContentException e) {
                mRootView.post(new ActionRunnable(12, fragment, e));
            }
        });
    }

    /** Loads the group's content into the page's views and tells the listener when it is in. */
    protected abstract void loadPageContent(PageGroup pageGroup, IContentManager.IContentListener listener);

    /** The content is in: the progress bar goes, and the listener (if any) hears it. */
    public static void notifyContentListener(PageFragment pageFragment, IContentManager.IContentListener contentListener) {
        if (pageFragment != null && pageFragment.mProgressBar != null) {
            pageFragment.mProgressBar.setVisibility(View.GONE);
        }
        if (contentListener != null) {
            contentListener.contentLoadingCompleted();
        }
    }

    /** The content could not be loaded: the page says so. */
    public static void handleContentError(PageFragment pageFragment, ContentException contentException) {
        ReaderManager.reportError(contentException);
        if (pageFragment == null || pageFragment.mRootView == null) {
            return;
        }
        if (pageFragment.mProgressBar != null) {
            pageFragment.mProgressBar.setVisibility(View.GONE);
        }
        if (pageFragment.mErrorView != null) {
            BaseError error = contentException != null ? contentException.getError() : ContentException.Reason.EXCEPTION;
            pageFragment.mErrorView.setText(pageFragment.translateException(error));
            pageFragment.mErrorView.setCompoundDrawablesWithIntrinsicBounds(null, pageFragment.getErrorIcon(error), null, null);
            pageFragment.mErrorView.setVisibility(View.VISIBLE);
        }
    }

    /** The text shown for a load error. */
    public String translateException(BaseError e) {
        return getString(R.string.ps_reader_pageLoadFailed);
    }

    /** The icon shown over the error text; none by default. */
    public Drawable getErrorIcon(BaseError e) {
        return null;
    }

    public void showProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /** The kind of content the page shows. */
    public String getContentType() {
        return "page";
    }

    /** The edition page type the fragment is for ("replica", "template"). */
    public String getPageTypeDef() {
        return "replica";
    }

    @Override
    public boolean handleAction(Action action) {
        return false;
    }

    @Override
    public void onDestroy() {
        ReaderManager manager = ReaderManagerInstance.getInstance();
        if (manager != null) {
            manager.getActionManager().removeObserver(this);
        }
        super.onDestroy();
    }
}
