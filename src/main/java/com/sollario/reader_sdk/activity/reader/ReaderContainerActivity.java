/*
 * The reader screen: holds a reader fragment (PSReader, or the options' fragmentClass) in
 * reader_fragment_target, the header and footer bars of the config's "reader" section, the side
 * menu and the page browser. Started with an edition guid and ContentOptions (extras), or handed an
 * edition by loadContent. Handles the bars' actions: OPEN_CUSTOM_MENU toggles the menu (a menu item's sub-menu opens in the menu),
 * OPEN_CUSTOM_VIEW "pageBrowser" shows the page browser, CLOSE_VIEW acts as back. Back closes the
 * menu, then the page browser, then the reader.
 */
package com.sollario.reader_sdk.activity.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.ReaderManagerInstance;
import com.sollario.reader_sdk.activity.CustomToolbarActivity;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.IActionListener;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.menu.PSMenuDrawer;
import com.sollario.reader_sdk.component.menu.PSMenuHelper;
import com.sollario.reader_sdk.component.object.config.IConfigMenu;
import com.sollario.reader_sdk.component.object.config.IConfigNavigationBar;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericViewSettings;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.fragment.reader.IReader;
import com.sollario.reader_sdk.fragment.reader.PSReader;
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReaderContainerActivity extends CustomToolbarActivity implements IActionListener {
    public static final String TAG = "PS_ReaderContainerActivity";
    public static final String CUSTOM_VIEW_PAGE_BROWSER = "pageBrowser";
    /**
     * Weak so that this static field never keeps a closed screen alive. It is set in
     * setupComponents and cleared in onDestroy only while it still points at that same instance.
     */
    private static WeakReference<ReaderContainerActivity> sRunning = new WeakReference<>(null);

    /**
     * The reader fragment set by setReader, null until an edition is shown; loadContent() does
     * nothing while it is set.
     */
    public IReader mReaderFragment;
    public ReaderEdition mCurrentEdition;
    public ContentOptions mInitialContentOptions;
    public ReaderLoadListener mLoadListener;
    public PSMenuDrawer mMenuDrawer;
    /**
     * Remembered from the last header setup so that refreshNavBars rebuilds the header with the
     * same back-button choice.
     */
    public boolean mBackBtnInToolbar;
    /**
     * Turns true when the reader fragment reports its first load, through the listener set in
     * loadContent(edition, options, listener).
     */
    public boolean mContentLoaded;

    /** The intent that opens the edition in the reader (options.activityClass, else this screen). */
    public static Intent createIntent(Context context, String editionGuid, ContentOptions options) {
        // With null options, or options without an activityClass, this screen class is used. The
        // two extras are the ones loadContent() reads back, so the options must stay Serializable.
        Class<?> cls = options != null && options.activityClass != null ? options.activityClass : ReaderContainerActivity.class;
        return new Intent(context, cls).putExtra(PSReader.ARG_EDITION_GUID, editionGuid)
                .putExtra(PSReader.ARG_CONTENT_OPTIONS, options);
    }

    /** The reader screen open now, or null. */
    public static ReaderContainerActivity getRunningReader() {
        ReaderContainerActivity activity = sRunning.get();
        // A screen that is still referenced but finishing or destroyed counts as not running, so
        // callers never get a closing reader.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed() ? activity : null;
    }

    public static void applyActionBarLayoutParams(ReaderContainerActivity activity, ViewGroup.LayoutParams params) {
        // Does nothing when any argument is null or the toolbar has not been built.
        if (activity != null && activity.mToolbar != null && params != null) {
            activity.mToolbar.setLayoutParams(params);
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.ps_activity_reader;
    }

    public int getReaderFragmentTarget() {
        return R.id.reader_fragment_target;
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        mMenuDrawer = findViewById(R.id.menuDrawer);
    }

    @Override
    protected void setupComponents() {
        super.setupComponents();
        // The registrations here are undone in onDestroy. A newer reader screen replaces this
        // reference.
        sRunning = new WeakReference<>(this);
        ReaderManagerInstance.getInstance().getActionManager().addObserver(this);
    }

    @Override
    protected void setupHeader(boolean hasHeader) {
        // The footer and the menu are rebuilt on every header setup, so they always follow the
        // same config as the header.
        super.setupHeader(hasHeader);
        setupFooter();
        setupMenu();
    }

    public void setupFooter() {
        setupFooterNavBar(getConfigFooterNavBar(), true, false);
    }

    @Override
    protected void setupHeaderNavBar(IConfigNavigationBar config, boolean backBtnInToolbar, boolean showLogo) {
        // Goes through the five-argument overload so the back-button flag is recorded. That
        // overload then calls the base three-argument method, not this override, so there is no
        // recursion.
        setupHeaderNavBar(config, backBtnInToolbar, false, showLogo, true);
    }

    /** showFooterBtns and hasHeader are for bars that carry the footer's buttons; this bar has none. */
    protected void setupHeaderNavBar(IConfigNavigationBar config, boolean backBtnInToolbar, boolean showFooterBtns, boolean showLogo, boolean hasHeader) {
        mBackBtnInToolbar = backBtnInToolbar;
        // super targets the base class's three-argument method, which is why overriding the
        // three-argument form above does not loop.
        super.setupHeaderNavBar(config, backBtnInToolbar, showLogo);
    }

    @Override
    protected void setupFooterNavBar(IConfigNavigationBar config, boolean showDivider, boolean showLogo) {
        setupFooterNavBar(config, showDivider, false, showLogo, true);
    }

    /** showBackPageBtn and showPageNum are for bars with those items; this bar has none. */
    protected void setupFooterNavBar(IConfigNavigationBar config, boolean showDivider, boolean showBackPageBtn, boolean showLogo, boolean showPageNum) {
        // The two extra flags are accepted and ignored here; only the divider and logo flags reach
        // the base bar.
        super.setupFooterNavBar(config, showDivider, showLogo);
    }

    public void setupMenu() {
        if (mMenuDrawer != null) {
            IConfigMenu menu = getConfigMenu();
            // Each setup starts the helper with an empty active-states map, so no menu item begins
            // in an active state. Subclasses can supply another helper through
            // getMenuDrawerHelper.
            mMenuDrawer.setup(menu, getMenuDrawerHelper(menu, new HashMap<>()));
        }
    }

    public PSMenuHelper getMenuDrawerHelper(IConfigMenu configMenu, Map<PSConfigItemState.ITEM_STATE, List<Action>> activeStates) {
        return new PSMenuHelper(configMenu, activeStates);
    }

    public IConfigMenu getConfigMenu() {
        PSConfig config = getConfig();
        // A missing config or missing "reader" section gives null. The header, footer and settings
        // getters below follow the same rule.
        return config != null && config.reader != null ? config.reader.getMenu() : null;
    }

    @Override
    public IConfigNavigationBar getConfigHeaderNavBar() {
        PSConfig config = getConfig();
        return config != null && config.reader != null ? config.reader.getHeader() : null;
    }

    @Override
    public IConfigNavigationBar getConfigFooterNavBar() {
        PSConfig config = getConfig();
        return config != null && config.reader != null ? config.reader.getFooter() : null;
    }

    public IConfigNavigationBar getConfigNavBar(boolean isHeader) {
        return isHeader ? getConfigHeaderNavBar() : getConfigFooterNavBar();
    }

    @Override
    public PSConfigGenericViewSettings getConfigSettings() {
        PSConfig config = getConfig();
        return config != null && config.reader != null ? config.reader.getSettings() : null;
    }

    /** Whether the bar shows another config than the one given (then it is built again). */
    public boolean isNavBarUpdateNeeded(IConfigNavigationBar config, ArrayList<Action> itemsStates,
                                        ArrayList<PSConfigItemState> itemStates, boolean isHeader) {
        // The configs are compared by reference, not by equals. A bar that was never built gives
        // false, so refreshNavBars only rebuilds existing bars. For example, with the header
        // showing config A and the page asking for config B, this returns true. The two state
        // lists are unused here.
        return (isHeader ? mHeaderNavBar : mFooterNavBar) != null
                && (isHeader ? mHeaderNavBar : mFooterNavBar).getNavBarConfig() != config;
    }

    /** Whether the first load opens the page browser over the reader; the base does not. */
    public boolean shouldOpenPageBrowserOnFirstLoad(ReaderEdition edition) {
        return false;
    }

    /** Whether the screen keeps its config (the template readers'); the base does not. */
    public boolean savePSConfig() {
        return false;
    }

    /** Opens the edition of the intent's extras. */
    @Override
    protected void loadContent() {
        String guid = getIntent().getStringExtra(PSReader.ARG_EDITION_GUID);
        // Without an edition guid there is nothing to open. An existing reader fragment means an
        // edition is already shown, so a second call does not replace it.
        if (guid == null || mReaderFragment != null) {
            return;
        }
        // The options may be null here; the edition overload substitutes defaults.
        final ContentOptions options = (ContentOptions) getIntent().getSerializableExtra(PSReader.ARG_CONTENT_OPTIONS);
        showProgressBar();
        ReaderManagerInstance.getInstance().getContentManager().getEdition(guid, options,
                (IContentManager.ContentCallback<ReaderEdition>) (edition, e) -> {
                    // The callback may arrive after the screen closed. Skipping it then avoids
                    // fragment transactions on a finished activity.
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    if (edition != null) {
                        // Passes the listener stored by an earlier call, which may be null.
                        loadContent(edition, options, mLoadListener);
                    } else {
                        onContentException(e);
                    }
                });
    }

    /**
     * Shows the edition: a page of the edition shown now is jumped to; another edition gets a new
     * reader fragment in the options' layout (reader_fragment_target by default).
     */
    public void loadContent(ReaderEdition edition, ContentOptions options, ReaderLoadListener loadListener) {
        // With null options, defaults are used. Everything below reads opts, never options.
        ContentOptions opts = options != null ? options : new ContentOptions();
        mInitialContentOptions = opts;
        mLoadListener = loadListener;
        // When the same edition (same non-null guid) is already in a PSReader, that reader is kept
        // and only its page changes. No progress bar is shown on this path, and the listener fires
        // at once because the content is already loaded.
        if (mReaderFragment instanceof PSReader && mCurrentEdition != null && edition != null
                && mCurrentEdition.getEditionGuid() != null && mCurrentEdition.getEditionGuid().equals(edition.getEditionGuid())) {
            PSReader reader = (PSReader) mReaderFragment;
            // A negative index means the page id was not found or not given. Example: if pageId
            // maps to 3, goToIndex(3) runs. If it is unknown and pageNum is 5, goToPage(5) runs.
            // With neither, the page stays.
            int index = opts.pageId != null ? reader.getPageGroups().getIndexForId(opts.pageId) : -1;
            if (index >= 0) {
                reader.goToIndex(index);
            } else if (opts.pageNum > 0) {
                reader.goToPage(opts.pageNum);
            }
            if (loadListener != null) {
                loadListener.onLoaded();
            }
            return;
        }
        mCurrentEdition = edition;
        showProgressBar();
        // Made through the FragmentFactory by class name, so the fragment manager can recreate it
        // the same way. The class must implement IReader, or the cast below fails.
        Class<?> cls = opts.fragmentClass != null ? opts.fragmentClass : PSReader.class;
        Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), cls.getName());
        Bundle args = new Bundle();
        // A null edition leaves the guid argument null.
        args.putString(PSReader.ARG_EDITION_GUID, edition != null ? edition.getEditionGuid() : null);
        args.putSerializable(PSReader.ARG_CONTENT_OPTIONS, opts);
        fragment.setArguments(args);
        // The page browser and everything stacked above it are popped synchronously before the
        // replace, so no browser of the old edition stays over the new one.
        getSupportFragmentManager().popBackStackImmediate(PSReader.PAGE_BROWSER_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction()
                .replace(opts.layoutId != 0 ? opts.layoutId : getReaderFragmentTarget(), fragment).commitNow();
        setReader((IReader) fragment);
        // mLoadListener is read when the load happens, so a later loadContent call that changes
        // the listener also changes who is told here.
        mReaderFragment.setLoadListener(() -> {
            mContentLoaded = true;
            mContentLoadCallback.loaded(true);
            if (mLoadListener != null) {
                mLoadListener.onLoaded();
            }
            if (shouldOpenPageBrowserOnFirstLoad(mCurrentEdition)) {
                showPageBrowser();
            }
        });
    }

    /** A reader shares the page itself (native share); the template screens turn that off after this. */
    public void setReader(IReader reader) {
        mReaderFragment = reader;
        // Each new reader switches native sharing back on. Subclasses that turn it off must do so
        // after calling this.
        ReaderManagerInstance.getInstance().getConfigManager().disableNativeShare(false);
    }

    public IReader getReader() {
        return mReaderFragment;
    }

    public BaseReaderPage getCurrentPage() {
        // Null before any reader is set.
        return mReaderFragment != null ? mReaderFragment.getCurrentPage() : null;
    }

    public void onContentException(ContentException e) {
        // The screen stays open with the progress bar hidden. The error is reported and a short
        // toast is shown.
        hideProgressBar();
        ReaderManager.reportError(e);
        Toast.makeText(this, R.string.ps_reader_loadFailed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean handleAction(Action action) {
        // Only the screen in front acts (another screen's CLOSE_VIEW is not for this one).
        if (action == null || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            return false;
        }
        // Returns true only for actions this screen consumed. ARTICLE_SELECTED and PAGE_CHANGED
        // are acted on but still return false.
        switch (action.getName()) {
            case OPEN_CUSTOM_MENU:
                // A menu item's sub-menu (the item is the MEDIA_OBJECT) opens inside the menu itself.
                if (action.getParam(Action.ActionParam.MEDIA_OBJECT) != null) {
                    return false;
                }
                if (mMenuDrawer.isDrawerOpen()) {
                    mMenuDrawer.closeDrawer();
                } else {
                    mMenuDrawer.openDrawer();
                }
                return true;
            case OPEN_CUSTOM_VIEW:
                if (CUSTOM_VIEW_PAGE_BROWSER.equals(action.getParam(Action.ActionParam.CUSTOM_VIEW))) {
                    showPageBrowser();
                    return true;
                }
                return false;
            case CLOSE_VIEW:
                // Routed through onBackPressed, so a subclass's back order applies. For example,
                // the popup screen closes its popover first.
                onBackPressed();
                return true;
            case ARTICLE_SELECTED:
                // Choosing an article closes the page browser so the reader shows the article's
                // page.
                hidePageBrowser();
                return false;
            case PAGE_CHANGED:
                // The new page may call for other header or footer configs.
                refreshNavBars();
                return false;
            default:
                return false;
        }
    }

    /** The bars are built again when the page shown calls for other bars. */
    protected void refreshNavBars() {
        if (isNavBarUpdateNeeded(getConfigHeaderNavBar(), null, null, true)) {
            // Rebuilt with the remembered back-button choice and no logo.
            setupHeaderNavBar(getConfigHeaderNavBar(), mBackBtnInToolbar, false);
        }
        if (isNavBarUpdateNeeded(getConfigFooterNavBar(), null, null, false)) {
            // Same divider and logo flags as setupFooter.
            setupFooterNavBar(getConfigFooterNavBar(), true, false);
        }
    }

    public void showPageBrowser() {
        // Only a PSReader has a page browser; other reader fragments ignore the request.
        if (mReaderFragment instanceof PSReader) {
            ((PSReader) mReaderFragment).showPageBrowser(R.id.pageBrowser_container);
        }
    }

    public boolean isPageBrowserVisible() {
        // The browser counts as visible as long as its tagged fragment is in the manager.
        return getSupportFragmentManager().findFragmentByTag(PSReader.PAGE_BROWSER_TAG) != null;
    }

    public void hidePageBrowser() {
        if (isPageBrowserVisible()) {
            // Unlike back, this pop is queued rather than immediate, because it runs while an
            // action is being handled.
            getSupportFragmentManager().popBackStack(PSReader.PAGE_BROWSER_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the open menu first, then the page browser, and finishes the screen only
        // when neither is showing.
        if (mMenuDrawer != null && mMenuDrawer.isDrawerOpen()) {
            mMenuDrawer.closeDrawer();
        } else if (isPageBrowserVisible()) {
            getSupportFragmentManager().popBackStackImmediate(PSReader.PAGE_BROWSER_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        ReaderManager manager = ReaderManagerInstance.getInstance();
        // The manager may be gone by the time the screen is destroyed.
        if (manager != null) {
            manager.getActionManager().removeObserver(this);
        }
        // Cleared only if the reference is still this screen. A newer reader that opened before
        // this one was destroyed keeps its own reference.
        if (sRunning.get() == this) {
            sRunning.clear();
        }
        if (mMenuDrawer != null) {
            // Lets the drawer release what it holds before the screen is destroyed.
            mMenuDrawer.onDestroy();
        }
        super.onDestroy();
    }
}
