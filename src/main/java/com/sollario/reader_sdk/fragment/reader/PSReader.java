/*
 * The reader: loads an edition (a PageCollection) through the content manager, groups its pages
 * (double spreads in landscape unless the config forces single pages) and pages through them with
 * PSReaderPager and PagesAdapter. Once the content is in it makes the requested jump (page id, else
 * page number), sends PAGE_CHANGED on every page change, and jumps to a page the page browser picks
 * (ARTICLE_SELECTED with PAGE_GUID). Subclasses (the template reader) extend the load steps
 * (onCollectionObtained, isContentReady, onContentsObtained) and the action handling.
 */
package com.sollario.reader_sdk.fragment.reader;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.viewpager.widget.ViewPager;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.ReaderManagerInstance;
import com.sollario.reader_sdk.adapter.reader.PagesAdapter;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.IActionListener;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.content.BaseContent;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.object.content.PageGroups;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.reader.PSReaderPager;
import com.sollario.reader_sdk.fragment.BaseFragment;
import com.sollario.reader_sdk.fragment.page.PageFragment;
import com.sollario.reader_sdk.fragment.pagebrowser.PSPageBrowserFragment;
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Loading starts in loadContent, which registers the reader as an action observer and then either
 * reuses a collection it already holds or asks the content manager for the edition; each
 * asynchronous result is dropped unless usable() still holds. The collection then passes through
 * onCollectionObtained, isContentReady and onContentsObtained. That last step regroups the pages
 * in showPages and makes the pending jump from mContentOptions or mPostLoadPageJumpNum. It goes to
 * the start page only on a first load, then reports the position shown. mPageGroups, mCurrentPage
 * and mCurrentPageIndex are shared by the pager listener, the action handler and the jump methods,
 * resetContents empties them, and onDestroy removes the observer registration.
 */
public class PSReader extends BaseFragment implements IReader, IActionListener {
    public static final String TAG = "PS_Reader";
    public static final String ARG_EDITION_GUID = "arg_edition_guid";
    public static final String ARG_CONTENT_OPTIONS = "arg_content_options";
    public static final String PAGE_BROWSER_TAG = "PageBrowser";

    /**
     * Null until an edition arrives and again after resetContents; hasContent() and all action
     * handling require it to hold at least one page.
     */
    public PageCollection mPageCollection;
    /**
     * Starts as an empty grouping so size() and the index lookups work before the first load;
     * showPages and resetContents replace it.
     */
    public PageGroups mPageGroups = new PageGroups(null, false, false);
    public BaseReaderPage mCurrentPage;
    /**
     * The group at mCurrentPageIndex; promptForDoublePage reads it to tell whether a spread is
     * shown.
     */
    public PageGroup mCurrentPageGroup;
    /**
     * Updated only when the position actually changes and a page was already current, so reporting
     * the same position twice keeps the earlier previous page.
     */
    public BaseReaderPage mPreviousPage;
    public PSReaderPager mViewPager;
    public PagesAdapter mPagesAdapter;
    /**
     * True until the first onContentsObtained completes; while true, a load with no matching jump
     * request goes to the start page. resetFirstLoad sets it again.
     */
    public boolean mIsFirstLoad = true;
    /**
     * Position last accepted by onPageChanged; -1 means nothing has been shown since creation or
     * resetContents.
     */
    public int mCurrentPageIndex = -1;
    public ContentOptions mContentOptions;
    public boolean alreadyTrackedOpening;
    protected String mEditionGuid;
    protected View mProgressBar;
    /**
     * Page number to jump to once content is in; only values above 0 count. Set from the arguments
     * or setPostLoadPageJumpNum and cleared by every doPostLoadPageJump.
     */
    private int mPostLoadPageJumpNum = -1;
    /**
     * Set when a drag starts and consumed by the next selection, so onPageChanged learns whether
     * the change came from a swipe.
     */
    private boolean mDragging;
    /**
     * Told after each onContentsObtained; the toolbar fragment uses it to hide its progress bar
     * and mark the content as loaded.
     */
    private ReaderLoadListener mLoadListener;

    @Override
    protected int getLayout() {
        return R.layout.ps_fragment_reader;
    }

    @Override
    protected void setupArguments(Bundle arguments) {
        // Without arguments the edition guid and options stay null.
        if (arguments == null) {
            return;
        }
        mEditionGuid = arguments.getString(ARG_EDITION_GUID);
        mContentOptions = (ContentOptions) arguments.getSerializable(ARG_CONTENT_OPTIONS);
        // Only a positive page number becomes a pending jump; pageNum 0 leaves the field at -1, so
        // the first load opens the start page.
        if (mContentOptions != null && mContentOptions.pageNum > 0) {
            mPostLoadPageJumpNum = mContentOptions.pageNum;
        }
    }

    @Override
    protected void setupViews(View rootView) {
        mViewPager = rootView.findViewById(R.id.reader_pager);
        mProgressBar = rootView.findViewById(R.id.reader_progressBar);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Only the dragging state sets the flag; the setCurrentItem jumps made in this
                // class do not drag, so they are reported as not from the user.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    mDragging = true;
                }
            }

            @Override
            public void onPageSelected(int position) {
                onPageChanged(position, mDragging);
                // Cleared after each selection so one drag does not mark later programmatic jumps
                // as user changes.
                mDragging = false;
            }
        });
    }

    @Override
    protected void loadContent() {
        ReaderManager manager = ReaderManagerInstance.getInstance();
        // Registered on every call, including reloads started by observeLiveData; onDestroy
        // removes it.
        manager.getActionManager().addObserver(this);
        // With a collection already held, for example when the view is created again, it is shown
        // again without a new fetch.
        if (hasContent()) {
            showPageCollection(this, mPageCollection);
            return;
        }
        // Stays visible until onContentsObtained or readerLoadFailure hides it.
        mProgressBar.setVisibility(View.VISIBLE);
        manager.getContentManager().getEdition(mEditionGuid, mContentOptions,
                (IContentManager.ContentCallback<ReaderEdition>) (edition, e) -> {
                    // The callback can arrive after the fragment left the screen or its activity
                    // began finishing; the result is then dropped.
                    if (!usable()) {
                        return;
                    }
                    if (edition != null) {
                        showPageCollection(this, edition);
                    } else {
                        readerLoadFailure(e);
                    }
                });
    }

    /** Hands the loaded collection to the reader, if it is still on screen. */
    public static void showPageCollection(PSReader reader, PageCollection pageCollection) {
        // Checked again here because callers may hand over the collection from an asynchronous
        // result.
        if (reader != null && reader.usable()) {
            reader.onCollectionObtained(pageCollection);
        }
    }

    /** Puts a page's view into the page fragment's root. */
    public static void attachPageView(View pageView, PageFragment pageFragment) {
        // Added only when the page fragment's root is a ViewGroup; otherwise nothing happens.
        if (pageView != null && pageFragment != null && pageFragment.mRootView instanceof android.view.ViewGroup) {
            ((android.view.ViewGroup) pageFragment.mRootView).addView(pageView);
        }
    }

    /** Follows when (ms) the reader's edition last changed: a change after it showed reloads it. */
    public static void observeLiveData(PSReader reader, LiveData<Long> liveData) {
        if (reader == null || liveData == null || !reader.usable()) {
            return;
        }
        // Observed with the reader as lifecycle owner, so LiveData stops delivering once the
        // reader is destroyed; it also hands over its current value when observing starts.
        liveData.observe(reader, changed -> {
            // A value that arrives before any content is shown is ignored. Otherwise resetContents
            // nulls the collection, so the loadContent that follows fetches the edition again
            // instead of reusing it.
            if (changed != null && reader.hasContent() && reader.usable()) {
                reader.resetContents();
                reader.loadContent();
            }
        });
    }

    public void onCollectionObtained(PageCollection pageCollection) {
        // Stored even when not yet ready, so getPageCollection and hasContent see it while a
        // subclass waits for more data.
        mPageCollection = pageCollection;
        if (isContentReady(pageCollection)) {
            onContentsObtained(pageCollection);
        }
    }

    /** Lets subclasses load more before the content shows (sections, pullouts); the base has none. */
    public void obtainSections(PageCollection pageCollection, IContentManager.IContentListListener<BaseContent> listener) {
        if (listener != null) {
            // The base delivers an empty list synchronously, so callers continue at once.
            listener.deliverContent(new ArrayList<>());
        }
    }

    public boolean isContentReady(PageCollection pageCollection) {
        // Ready as soon as the collection has a page list, even an empty one; hasContent
        // additionally needs at least one page.
        return pageCollection != null && pageCollection.getPages() != null;
    }

    public void onContentsObtained(PageCollection pageCollection) {
        mProgressBar.setVisibility(View.GONE);
        mPageCollection = pageCollection;
        // On a reload this keeps the reader on the page it last showed.
        showPages(mCurrentPage);
        // With pageNum 5 in the options and page 5 in the third group, the jump goes to index 2
        // and returns 2, so the start page is skipped. With no request it returns -1, and only a
        // first load then goes to the start page.
        if (doPostLoadPageJump() < 0 && mIsFirstLoad) {
            goToStartPage();
        }
        // Called directly so the current page and PAGE_CHANGED are set even when no jump moved the
        // pager and no selection event fired.
        onPageChanged(mViewPager.getCurrentItem(), false);
        // Cleared after the jump so later loads and regroupings keep their position instead of
        // returning to the start page.
        mIsFirstLoad = false;
        if (mLoadListener != null) {
            mLoadListener.onLoaded();
        }
    }

    /** Groups the pages for the current orientation and shows them, staying on the given page. */
    protected void showPages(BaseReaderPage keep) {
        // A new grouping and a new adapter are built each time, because the positions differ
        // between single pages and spreads; the page to keep is therefore looked up again in the
        // new grouping.
        mPageGroups = new PageGroups(mPageCollection.getPages(), isDoublePageMode(), false);
        mPagesAdapter = createPagesAdapter();
        mPagesAdapter.setPageGroups(mPageGroups);
        mPagesAdapter.setDoublePageMode(isDoublePageMode());
        mViewPager.setAdapter(mPagesAdapter);
        int index = mPageGroups.getIndexForPage(keep);
        // A negative index, for a page not in the grouping, leaves the pager at the new adapter's
        // initial position.
        if (index >= 0) {
            mViewPager.setCurrentItem(index, false);
        }
    }

    public PagesAdapter createPagesAdapter() {
        // The child fragment manager makes the page fragments children of this reader.
        return new PagesAdapter(getChildFragmentManager());
    }

    /** Double spreads in landscape, unless the config forces single pages. */
    public boolean isDoublePageMode() {
        PSConfig config = ReaderManagerInstance.getInstance().getConfigManager().getConfig();
        // A missing config leaves the choice to the orientation alone. For example, landscape with
        // forceSinglePageMode true gives single pages, and portrait always gives single pages.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && (config == null || !config.forceSinglePageMode);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Regrouped only when content and the pager exist; the page is reported again because its
        // position may differ in the new mode.
        if (hasContent() && mViewPager != null) {
            showPages(mCurrentPage);
            onPageChanged(mViewPager.getCurrentItem(), false);
        }
    }

    public int getPostLoadPageJumpNum() {
        return mPostLoadPageJumpNum;
    }

    @Override
    public void setPostLoadPageJumpNum(int jumpNum) {
        mPostLoadPageJumpNum = jumpNum;
    }

    public void clearPostLoadPageJumpNum() {
        // Both the page number and the options' page id are cleared, so a later load or regrouping
        // does not repeat the jump.
        mPostLoadPageJumpNum = -1;
        if (mContentOptions != null) {
            mContentOptions.pageId = null;
        }
    }

    /** Jumps to the requested page id, else page number; returns the position or -1. */
    public int doPostLoadPageJump() {
        int index = -1;
        // The page id wins; the number is tried only when no id is set or the id is not found. For
        // example, an unknown id with number 4 goes to the group holding page 4.
        if (mContentOptions != null && mContentOptions.pageId != null) {
            index = mPageGroups.getIndexForId(mContentOptions.pageId);
        }
        if (index < 0 && getPostLoadPageJumpNum() > 0) {
            index = mPageGroups.getIndexForPnum(getPostLoadPageJumpNum());
        }
        if (index >= 0) {
            goToIndex(index);
        }
        // Cleared whether or not a page matched, so a request matching nothing is dropped rather
        // than retried on the next load.
        clearPostLoadPageJumpNum();
        return index;
    }

    @Override
    public void goToIndex(int index) {
        // Negative results of a failed lookup and positions past the last group are ignored; the
        // move is immediate, without scrolling.
        if (mViewPager != null && index >= 0 && index < mPageGroups.size()) {
            mViewPager.setCurrentItem(index, false);
        }
    }

    @Override
    public void goToPage(int pageNum) {
        // Does nothing when the number is not in the current grouping.
        goToIndex(mPageGroups.getIndexForPnum(pageNum));
    }

    public void goToStartPage() {
        goToIndex(mPageGroups.getFirstPageIndex());
    }

    /** The position shown changed: records the page and tells the app (PAGE_CHANGED). */
    public void onPageChanged(int targetPage, boolean fromUser) {
        // Ignores positions outside the current grouping, such as a selection that arrives after
        // resetContents emptied it.
        if (targetPage < 0 || targetPage >= mPageGroups.size()) {
            return;
        }
        if (mCurrentPage != null && targetPage != mCurrentPageIndex) {
            mPreviousPage = mCurrentPage;
        }
        mCurrentPageIndex = targetPage;
        mCurrentPageGroup = mPageGroups.get(targetPage);
        // The page a spread reports through getPage is what PAGE_GUID and PAGE_NUM describe.
        mCurrentPage = mCurrentPageGroup.getPage();
        Action action = new Action(Action.ActionName.PAGE_CHANGED, TAG);
        addPageParams(action, mCurrentPage);
        action.addParam(Action.ActionParam.PAGE_INDEX, targetPage);
        // Counts pages in the collection, not groups, so in double-page mode it can exceed the
        // number of pager positions.
        action.addParam(Action.ActionParam.PAGE_COUNT, getPageCount());
        ReaderManagerInstance.getInstance().getActionManager().notify(action);
    }

    public void addDefaultParams(Action action) {
        // EDITION_GUID is added only when a collection is held.
        if (action != null && mPageCollection != null) {
            action.addParam(Action.ActionParam.EDITION_GUID, mPageCollection.getEditionGuid());
        }
    }

    public void addPageParams(Action action, BaseReaderPage page) {
        addDefaultParams(action);
        if (action != null && page != null) {
            action.addParam(Action.ActionParam.PAGE_GUID, page.getId());
            action.addParam(Action.ActionParam.PAGE_NUM, page.getPageNum());
        }
    }

    /** ARTICLE_SELECTED with a page of this edition jumps to it; SHARE_PAGE shares the page shown (unless native share is off). */
    @Override
    public boolean handleAction(Action action) {
        // Every action is left unhandled until there is content to act on.
        if (action == null || !hasContent()) {
            return false;
        }
        switch (action.getName()) {
            case ARTICLE_SELECTED:
                // An id that is not a page of this edition gives a negative index, and the action
                // is then left unhandled.
                int index = mPageGroups.getIndexForId((String) action.getParam(Action.ActionParam.PAGE_GUID));
                if (index >= 0) {
                    goToIndex(index);
                    return true;
                }
                return false;
            case SHARE_PAGE:
                // With native share off, the screen showing the reader routes sharing itself.
                if (ReaderManagerInstance.getInstance().getConfigManager().isNativeShareDisabled()) {
                    return false;
                }
                sharePageAction(action);
                return true;
            default:
                return false;
        }
    }

    /** Asks which page of a spread the action is for (left or right), then sends it with that page. */
    public void promptForDoublePage(PageCollection pageCollection, boolean isBookmark, String msg, final Action action) {
        // With no spread shown, the action goes out at once with the current page.
        if (mCurrentPageGroup == null || !mCurrentPageGroup.isDualPage()) {
            addPageParams(action, mCurrentPage);
            ReaderManagerInstance.getInstance().getActionManager().notify(action);
            return;
        }
        final List<BaseReaderPage> pages = mCurrentPageGroup.getPages();
        CharSequence[] names = new CharSequence[pages.size()];
        for (int i = 0; i < names.length; i++) {
            // Pages without a display name are listed by their page number.
            names[i] = pages.get(i).getDisplayName() != null ? pages.get(i).getDisplayName() : String.valueOf(pages.get(i).getPageNum());
        }
        new AlertDialog.Builder(requireContext()).setTitle(msg).setItems(names, (dialog, which) -> {
            // which is the tapped item's position, and it matches pages because the names were
            // built in the same order.
            addPageParams(action, pages.get(which));
            ReaderManagerInstance.getInstance().getActionManager().notify(action);
        }).show();
    }

    public void bookmarkSavePageAction(Action action) {
        // For a spread the user picks which page to bookmark; otherwise the current page is used.
        promptForDoublePage(mPageCollection, true, getString(R.string.ps_reader_choosePage), action);
    }

    public void sharePageAction(Action action) {
        // Always shares the page currently shown.
        doSharePage(mCurrentPage);
    }

    /** Shares the page: its picture's link, title and description. */
    public void doSharePage(BaseReaderPage page) {
        if (page == null) {
            return;
        }
        // The page picture's endpoint serves as the thumbnail.
        Uri thumb = ReaderManagerInstance.getInstance().getEndpointManager().getPageJpgEndpoint(page.getPageId(), 0L);
        // Only a ReaderEdition adds its publication name and " - " before the formatted page
        // title.
        String title = (mPageCollection instanceof ReaderEdition ? ((ReaderEdition) mPageCollection).getPublicationName() + " - " : "")
                + getString(R.string.ps_reader_pageTitle, page.getPageNum());
        share(thumb, title, getShareDescription(page), getShareLink(page), page.getPageId() + ".jpg");
    }

    public String getShareDescription(BaseReaderPage page) {
        return page != null ? page.getDisplayName() : null;
    }

    public String getShareLink(BaseReaderPage page) {
        return page != null ? ReaderManagerInstance.getInstance().getEndpointManager().getPageJpgEndpoint(page.getPageId(), 0L).toString() : null;
    }

    public void share(Uri thumb, String title, String desc, String link, String fileName) {
        // Sends the link when there is one, else the thumbnail's text form.
        ReaderManagerInstance.getInstance().getSharingManager().share(getActivity(), title, desc,
                link != null ? link : String.valueOf(thumb), null, mRootView);
    }

    /** Puts an updated page in place of the page with its id. */
    public void updatePageContent(ReaderPage page) {
        // The pager refreshes only when setPage returns a non-negative result.
        if (mPageGroups.setPage(page) >= 0 && mPagesAdapter != null) {
            mPagesAdapter.notifyDataSetChanged();
        }
    }

    /** The popups of the edition's pages; the base reader has none. */
    public PageGroups getPopups() {
        return null;
    }

    public void openPopupsList(BaseReaderPage article) {
    }

    /** Whether the reader keeps its config (the template reader's); the base does not. */
    public boolean savePSConfig() {
        return false;
    }

    /** Shows the page browser of this edition in the container, over the reader. */
    public void showPageBrowser(int containerResId) {
        FragmentManager fm = getParentFragmentManager();
        // Keeps a single browser: nothing happens if one with the tag already exists or no edition
        // is loaded.
        if (fm.findFragmentByTag(PAGE_BROWSER_TAG) != null || mPageCollection == null) {
            return;
        }
        PSPageBrowserFragment<BaseReaderPage> browser = new PSPageBrowserFragment<>();
        Bundle args = new Bundle();
        args.putString(ARG_EDITION_GUID, mPageCollection.getEditionGuid());
        // Starts at the current position; -1, before any page was shown, becomes 0.
        args.putInt(PSPageBrowserFragment.ARG_START_PAGE, Math.max(mCurrentPageIndex, 0));
        browser.setArguments(args);
        // The parent manager is the one whose back stack PSReaderWithToolbarFragment pops by this
        // tag, on back press and on ARTICLE_SELECTED.
        fm.beginTransaction().add(containerResId, browser, PAGE_BROWSER_TAG).addToBackStack(PAGE_BROWSER_TAG).commit();
        Action action = new Action(Action.ActionName.PAGEBROWSER_VISBILITY_CHANGED, TAG);
        action.addParam(Action.ActionParam.VISIBILITY, View.VISIBLE);
        addDefaultParams(action);
        ReaderManagerInstance.getInstance().getActionManager().notify(action);
    }

    public void trackEditionOpened() {
        alreadyTrackedOpening = true;
    }

    public void readerLoadFailure(ContentException e) {
        // Hides the progress, reports the error and shows a short toast; the reader stays empty.
        mProgressBar.setVisibility(View.GONE);
        ReaderManager.reportError(e);
        Toast.makeText(requireContext(), R.string.ps_reader_loadFailed, Toast.LENGTH_SHORT).show();
    }

    public boolean hasContent() {
        return mPageCollection != null && mPageCollection.getPages() != null && !mPageCollection.getPages().isEmpty();
    }

    public boolean usable() {
        // getActivity is checked first so requireActivity cannot throw here.
        return isAdded() && getActivity() != null && !requireActivity().isFinishing() && mRootView != null;
    }

    @Override
    public PageCollection getPageCollection() {
        return mPageCollection;
    }

    @Override
    public PageGroups getPageGroups() {
        return mPageGroups;
    }

    @Override
    public BaseReaderPage getCurrentPage() {
        return mCurrentPage;
    }

    @Override
    public int getCurrentPageIndex() {
        return mCurrentPageIndex;
    }

    public int getPageCount() {
        // Returns 0 when there is no collection or page list.
        return mPageCollection != null && mPageCollection.getPages() != null ? mPageCollection.getPages().size() : 0;
    }

    @Override
    public void setLoadListener(ReaderLoadListener listener) {
        mLoadListener = listener;
    }

    @Override
    public void resetFirstLoad() {
        mIsFirstLoad = true;
    }

    @Override
    public void resetContents() {
        // After this hasContent() is false, so the next loadContent fetches again. mIsFirstLoad is
        // left as is, and callers use resetFirstLoad to get the start-page jump.
        mPageCollection = null;
        mCurrentPage = null;
        mCurrentPageIndex = -1;
        mPageGroups = new PageGroups(null, false, false);
        if (mViewPager != null) {
            // A null adapter drops the old pages from the pager.
            mViewPager.setAdapter(null);
        }
    }

    @Override
    public void onDestroy() {
        ReaderManager manager = ReaderManagerInstance.getInstance();
        if (manager != null) {
            // Removes the observer added by loadContent; the manager is null-checked before use.
            manager.getActionManager().removeObserver(this);
        }
        super.onDestroy();
    }
}
