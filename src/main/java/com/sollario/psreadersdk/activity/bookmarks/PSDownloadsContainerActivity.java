/*
 * Downloads screen built on the bookmarks container: it swaps in a downloads adapter, the
 * downloads config section and its own layout, and seeds the list with one ReaderEdition and one
 * ReaderPage entry. Actions arrive through handleAction; OPEN_SAVED_PAGE becomes a reader load
 * whose callback syncs the edition's page bookmarks and then opens the edition, while every other
 * action goes to the bookmarks parent. Each step catches any Throwable and reports it through
 * ReaderManager.reportError as a ContentException tagged with this class's log tag, so failures
 * never leave these methods.
 */
package com.sollario.psreadersdk.activity.bookmarks;

import android.util.Log;

import com.sollario.psreadersdk.adapter.bookmarks.PSDownloadsAdapter;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.ReaderManagerInstance;
import com.sollario.reader_sdk.adapter.PSContentAdapter;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.callbacks.EditionCallback;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.object.config.IConfigNavigationBar;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericViewSettings;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.util.UiHelper;
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PSDownloadsContainerActivity extends PSBookmarksContainerActivity {

    public static final int DEFAULT_INDEX = 0;

	/**
	 * A new adapter is built on every call, bound to this activity's support fragment manager; the
	 * second constructor argument is passed as null.
	 */
	@Override
	public final PSContentAdapter getAdapter() {
		return new PSDownloadsAdapter(getSupportFragmentManager(), null);
	}

	@Override
	public final void loadContent() {
		// The raw list holds one empty ReaderEdition followed by one empty ReaderPage, and
		// updateItems receives that two-entry list; a failure while building or applying it is
		// reported rather than thrown.
		try{
			//Load actual content
			ArrayList items = new ArrayList<>(2);
			items.add(new ReaderEdition());
			items.add(new ReaderPage());
            updateItems(items);
		}
		catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, "PS_PSDownloadsContainerActivity");
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
		}
	}

    @Override
    public final boolean handleAction(Action action) {
        // A null action skips the switch and goes straight to super.handleAction.
        if(action != null) {
            try {
                Action.ActionName actionName = action.getName();
                HashMap<Action.ActionParam, Object> params = action.getParams();
                switch (actionName) {
                    case OPEN_SAVED_PAGE: {
                        if(params != null) {
                            Object pageId = params.get(Action.ActionParam.PAGE_GUID);
                            Object pageType = params.get(Action.ActionParam.PAGE_TYPE);
                            Object pageNum = params.get(Action.ActionParam.PAGE_NUM);
                            Object editionId = params.get(Action.ActionParam.EDITION_GUID);
                            // A load starts only when both the edition id and the page type are
                            // Strings; the page type is checked but not forwarded. If either is
                            // absent or of another type, no reader opens, yet the case still logs
                            // and returns true.
                            if (editionId instanceof String && pageType instanceof String) {
                                ContentOptions options = new ContentOptions();
                                // PAGE_NUM and PAGE_GUID are cast without type checks; if a cast
                                // throws, the outer catch reports it and control falls through to
                                // super.handleAction instead of returning true.
                                options.pageNum = (Integer) pageNum;
                                options.pageId = (String) pageId;
                                // handleAction's return value does not depend on the callback's
                                // outcome; the edition only reaches the screen through onReady.
                                ReaderManagerInstance.getInstance().loadReader(this, (String) editionId, options, new EditionCallback() {
                                    @Override
                                    public void onReady(ReaderEdition edition) {
                                        try {
                                            // Bookmark sync is requested before the edition is
                                            // opened; a null edition skips both, and a failure in
                                            // either is reported by the catch below.
                                            if(edition != null) {
                                                //Sync bookmarks
                                                edition.getPageBookmarks().syncServerData(null);

                                                //Open edition
                                                UiHelper.openEdition(PSDownloadsContainerActivity.this, edition);
                                            }
                                        }
                                        catch (Throwable t) {
                                            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, "PS_PSDownloadsContainerActivity");
                                            exception.setInternalException(t);
                                            ReaderManager.reportError(exception);
                                        }
                                    }

                                    @Override
                                    public void onFailed(ReaderEdition edition, ContentException exception) {
                                    }
                                });
                            }
                        }
                        Log.d("PS_PSDownloadsContainerActivity", "Action: " + actionName);
                        // Returning true marks OPEN_SAVED_PAGE as handled here, so the parent's
                        // handleAction never sees it.
                        return true;
                    }
                    default:
                        break;
                }
            } catch (Throwable t) {
                ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, "PS_PSDownloadsContainerActivity");
                exception.setInternalException(t);
                ReaderManager.reportError(exception);
            }
        }
        // Every action other than OPEN_SAVED_PAGE, plus null and any action whose handling threw,
        // is delegated to the bookmarks parent.
        return super.handleAction(action);
    }

    @Override
    public final void disablePageSwipe() {
        try {
            // mViewPager is inherited; while it is still null the call does nothing.
            if(mViewPager != null) {
                mViewPager.enablePageSwipe(false);

            }
        }
        catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, "PS_PSDownloadsContainerActivity");
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
    }

    /**
     * These overrides replace the parent's bookmarks config section with the downloads section,
     * and being final they cannot be redirected again by a subclass.
     */
    @Override
    public final IConfigNavigationBar getConfigFooterNavBar() {
        return getConfig().getDownloads().getFooter();
    }

    @Override
    public final IConfigNavigationBar getConfigHeaderNavBar() {
        return getConfig().getDownloads().getHeader();
    }

    @Override
    public final PSConfigGenericViewSettings getConfigSettings() {
        return getConfig().getDownloads().getSettings();
    }

    @Override
    public final int getLayout() {
        return R.layout.ps_downloads_container_activity;
    }
}
