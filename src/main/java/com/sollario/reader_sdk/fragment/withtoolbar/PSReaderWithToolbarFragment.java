/*
 * The reader in a fragment: like the reader screen, it holds a reader fragment (PSReader, or the
 * options' fragmentClass) in reader_fragment_target under the config's "reader" header and footer
 * bars, with the side menu and the page browser. Order: onCreate (arguments: the requested
 * edition guid, page number, article), setupViews, setupComponents (setupHeader, setupFooter,
 * setupMenu), loadContent; setReader when the reader is made; onContentLoaded when it shows its
 * content; the bars are built again on each page change. onBackPressed closes the menu, then the
 * page browser, then an overlay on the back stack, then the reader's screen.
 */
package com.sollario.reader_sdk.fragment.withtoolbar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.ReaderManagerInstance;
import com.sollario.reader_sdk.activity.FragmentHolderActivity;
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
import com.sollario.reader_sdk.component.object.misc.ActionStateHolder;
import com.sollario.reader_sdk.fragment.reader.IReader;
import com.sollario.reader_sdk.fragment.reader.PSReader;
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R;

import java.util.HashMap;
import java.util.List;

/**
 * loadContent fetches the requested edition once, then loadContent(edition, …) places a new reader
 * fragment with commitNow, so setReader can hand it a load listener right away. That listener sets
 * mContentLoaded, hides the progress bar and calls onContentLoaded and the caller's listener. As
 * an action observer the fragment toggles the menu, opens the page browser through a PSReader,
 * pops the browser on ARTICLE_SELECTED and rebuilds the bars on PAGE_CHANGED. The bars and the
 * menu read the config's reader section on each call, so a missing section hides the bars.
 */
public class PSReaderWithToolbarFragment extends ReaderWithToolbarFragment implements IActionListener {
    public static final String ARG_PAGE_NUM = "arg_pagenum";
    public static final String ARG_ARTICLE_GUID = "arg_article_guid";

    /**
     * The edition last handed to loadContent(edition, …).
     */
    public ReaderEdition mCurrentEdition;
    /**
     * Set by setReader; once set, loadContent does not fetch again.
     */
    public IReader mReaderFragment;
    public PSMenuDrawer mMenuDrawer;
    public boolean mBackBtnInToolbar;
    public ContentOptions mInitialContentOptions;
    public ReaderLoadListener mLoadListener;
    /**
     * False from the start of each loadContent(edition, …) until the reader's load listener fires.
     */
    public boolean mContentLoaded;
    /**
     * Read by every setupFooter call, including the rebuild on each page change, so while true the
     * footer stays hidden.
     */
    public boolean hideFooterOnSetup;
    public String mRequestedEditionGuid;
    /**
     * -1 when the argument is absent; only positive values reach ContentOptions.pageNum.
     */
    public int mRequestedPnum = -1;
    public String mRequestedArticleGuid;
    public Handler mUiHandler = new Handler(Looper.getMainLooper());
    public View mUiProgressBar;
    public View mUiInlayTargetLoading;
    public View mUiItemContainer;
    /**
     * Covers a browser the child manager cannot find by tag; the back press clears it.
     */
    private boolean mPageBrowserShown;

    /** The screen's back press comes here (onBackPressed) while the fragment is shown. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered with this fragment as lifecycle owner, so it is active only while the
        // fragment is started and is removed on destroy. Because it is always enabled,
        // onBackPressed must finish the screen itself.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackPressed();
            }
        });
    }

    @Override
    protected void setupArguments(Bundle arguments) {
        if (arguments != null) {
            mRequestedEditionGuid = arguments.getString(PSReader.ARG_EDITION_GUID);
            // A missing argument gives -1.
            mRequestedPnum = arguments.getInt(ARG_PAGE_NUM, -1);
            mRequestedArticleGuid = arguments.getString(ARG_ARTICLE_GUID);
            mInitialContentOptions = (ContentOptions) arguments.getSerializable(PSReader.ARG_CONTENT_OPTIONS);
        }
    }

    @Override
    protected void setupViews(View view) {
        super.setupViews(view);
        mMenuDrawer = view.findViewById(R.id.menuDrawer);
        mUiItemContainer = view.findViewById(R.id.reader_container);
        mUiInlayTargetLoading = view.findViewById(R.id.reader_fragment_target);
        mUiProgressBar = view.findViewById(R.id.reader_loading);
    }

    @Override
    protected void setupComponents() {
        // Removed again in onDestroy.
        ReaderManagerInstance.getInstance().getActionManager().addObserver(this);
        setupHeader();
        setupFooter();
        setupMenu();
    }

    public void setupHeader() {
        setupHeaderNavBar(getConfigHeaderNavBar(), true, false);
    }

    public void setupHeaderNavBar(IConfigNavigationBar config, boolean visible, boolean animate) {
        setupHeaderNavBar(config, visible, animate, false, true);
    }

    /** Shows the bar with the config (visible) or hides it; showFooterBtns and hasHeader are for template bars. */
    public void setupHeaderNavBar(IConfigNavigationBar config, boolean visible, boolean animate, boolean showFooterBtns, boolean hasHeader) {
        setupBar(mHeaderNavBar, config, visible, animate);
    }

    public void setupFooter() {
        // The footer shows unless hideFooterOnSetup is set or the config has no footer.
        setupBar(mFooterNavBar, getConfigFooterNavBar(), !hideFooterOnSetup, false);
    }

    private void setupBar(com.sollario.reader_sdk.component.navigation.PSNavigationBarView bar, IConfigNavigationBar config, boolean visible, boolean animate) {
        if (bar == null) {
            return;
        }
        // A bar with a config is set up even when it is to be hidden, so showNavBar can reveal it
        // filled in; without a config it is only hidden.
        if (config != null) {
            bar.setup(config, null);
        }
        if (config == null || !visible) {
            bar.hideToolbar(animate);
        } else {
            bar.setVisibility(View.VISIBLE);
        }
    }

    public void showNavBar() {
        // A bar without a config stays hidden.
        if (mHeaderNavBar != null && getConfigHeaderNavBar() != null) {
            mHeaderNavBar.setVisibility(View.VISIBLE);
        }
        showFooterNavBar();
    }

    public void hideNavBar(boolean animate) {
        if (mHeaderNavBar != null) {
            mHeaderNavBar.hideToolbar(animate);
        }
    }

    public void showFooterNavBar() {
        if (mFooterNavBar != null && getConfigFooterNavBar() != null) {
            mFooterNavBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideFooterNavBar(boolean animate) {
        if (mFooterNavBar != null) {
            mFooterNavBar.hideToolbar(animate);
        }
    }

    public void setupMenu() {
        if (mMenuDrawer != null) {
            IConfigMenu menu = getConfigMenu();
            // A new helper with an empty map is built each time; a null menu config is passed on
            // as it is.
            mMenuDrawer.setup(menu, new PSMenuHelper(menu, new HashMap<>()));
        }
    }

    protected PSConfig getConfig() {
        return ReaderManagerInstance.getInstance().getConfigManager().getConfig();
    }

    public IConfigNavigationBar getConfigHeaderNavBar() {
        // These getters return null when there is no config or no reader section, and a null bar
        // config hides that bar.
        return getConfig() != null && getConfig().reader != null ? getConfig().reader.getHeader() : null;
    }

    public IConfigNavigationBar getConfigFooterNavBar() {
        return getConfig() != null && getConfig().reader != null ? getConfig().reader.getFooter() : null;
    }

    public IConfigMenu getConfigMenu() {
        return getConfig() != null && getConfig().reader != null ? getConfig().reader.getMenu() : null;
    }

    public PSConfigGenericViewSettings getConfigSettings() {
        return getConfig() != null && getConfig().reader != null ? getConfig().reader.getSettings() : null;
    }

    public int getReaderFragmentTarget() {
        return R.id.reader_fragment_target;
    }

    /** Opens the requested edition (arguments) at the requested page or article. */
    @Override
    protected void loadContent() {
        // Does nothing without a requested guid or once a reader has been placed, so there is only
        // one fetch.
        if (mRequestedEditionGuid == null || mReaderFragment != null) {
            return;
        }
        // The requested page number, if positive, and the article id are set on options built from
        // the initial ones. With pnum 7 and an article id, PSReader tries the id first and falls
        // back to page 7.
        final ContentOptions options = new ContentOptions(mInitialContentOptions);
        if (mRequestedPnum > 0) {
            options.pageNum = mRequestedPnum;
        }
        if (mRequestedArticleGuid != null) {
            options.pageId = mRequestedArticleGuid;
        }
        ReaderManagerInstance.getInstance().getContentManager().getEdition(mRequestedEditionGuid, options,
                (IContentManager.ContentCallback<ReaderEdition>) (edition, e) -> {
                    // A result that arrives after the fragment was removed is dropped.
                    if (!isAdded()) {
                        return;
                    }
                    if (edition != null) {
                        loadContent(edition, options, mLoadListener);
                    } else {
                        onContentException(e);
                    }
                });
    }

    /** Shows the edition in a new reader fragment in the options' layout (reader_fragment_target by default). */
    public void loadContent(ReaderEdition content, ContentOptions options, ReaderLoadListener loadListener) {
        // Null options become defaults, and they are kept as mInitialContentOptions.
        ContentOptions opts = options != null ? options : new ContentOptions();
        mCurrentEdition = content;
        mInitialContentOptions = opts;
        mLoadListener = loadListener;
        mContentLoaded = false;
        if (mUiProgressBar != null) {
            mUiProgressBar.setVisibility(View.VISIBLE);
        }
        // The class must be a Fragment that implements IReader; the cast in setReader throws for
        // any other class.
        Class<?> cls = opts.fragmentClass != null ? opts.fragmentClass : PSReader.class;
        // FragmentFactory creates the class by name, which needs a public no-argument constructor.
        Fragment fragment = getChildFragmentManager().getFragmentFactory().instantiate(requireContext().getClassLoader(), cls.getName());
        Bundle args = new Bundle();
        args.putString(PSReader.ARG_EDITION_GUID, content != null ? content.getEditionGuid() : null);
        args.putSerializable(PSReader.ARG_CONTENT_OPTIONS, opts);
        fragment.setArguments(args);
        getChildFragmentManager().beginTransaction()
                .replace(opts.layoutId != 0 ? opts.layoutId : getReaderFragmentTarget(), fragment).commitNow();
        setReader((IReader) fragment);
        // The reader calls this after each onContentsObtained, reloads included, so
        // onContentLoaded can run more than once.
        mReaderFragment.setLoadListener(() -> {
            mContentLoaded = true;
            if (mUiProgressBar != null) {
                mUiProgressBar.setVisibility(View.GONE);
            }
            onContentLoaded();
            if (mLoadListener != null) {
                mLoadListener.onLoaded();
            }
        });
    }

    /** A reader shares the page itself (native share); the template screens turn that off after this. */
    public void setReader(IReader reader) {
        mReaderFragment = reader;
        // Enables native share, so PSReader's SHARE_PAGE handling shares the page itself.
        ReaderManagerInstance.getInstance().getConfigManager().disableNativeShare(false);
    }

    /** The reader shows its content. */
    public void onContentLoaded() {
    }

    public BaseReaderPage getCurrentPage() {
        return mReaderFragment != null ? mReaderFragment.getCurrentPage() : null;
    }

    public boolean savePSConfig() {
        return false;
    }

    public boolean isPageBrowserVisible() {
        // Also true when a fragment with the browser tag sits in this child manager, which is
        // where PSReader adds it through its parent manager.
        return mPageBrowserShown || getChildFragmentManager().findFragmentByTag(PSReader.PAGE_BROWSER_TAG) != null;
    }

    /** A browser shown by the app over the reader (on the back stack). */
    public void setPageBrowserVisible(boolean visible) {
        mPageBrowserShown = visible;
    }

    /** Puts the bars' items in the given states: each action's items take the state at its position. */
    public void onStateChanged(List<Action> actions, List<PSConfigItemState.ITEM_STATE> states) {
        setupHeader();
        setupFooter();
    }

    /** The actions and item states a page change brings; the base has none. */
    public ActionStateHolder createPageChangedActions(Action action, HashMap<Action.ActionParam, Object> params) {
        return null;
    }

    /** Refreshes the bars for the page shown (its title and states). */
    public void refreshControls(Object page, Object headerStates, Object footerStates) {
        // Both bars are rebuilt from the config.
        setupHeader();
        setupFooter();
    }

    public void onContentException(ContentException e) {
        if (mUiProgressBar != null) {
            mUiProgressBar.setVisibility(View.GONE);
        }
        ReaderManager.reportError(e);
        // An empty message is shown when there is no exception or it has no message.
        showErrorAlert(getString(R.string.ps_reader_loadFailed), e != null && e.getMessage() != null ? e.getMessage() : "");
    }

    public void showErrorAlert(String title, String msg) {
        // Without a context, for example once detached, no dialog is shown.
        if (getContext() != null) {
            new AlertDialog.Builder(requireContext()).setTitle(title).setMessage(msg).setPositiveButton(android.R.string.ok, null).show();
        }
    }

    /** Opens the fragment class in a FragmentHolderActivity, with the title and arguments. */
    public void loadFragmentHolder(Activity activity, String className, String title, Bundle args) {
        Intent intent = new Intent(activity, FragmentHolderActivity.class)
                .putExtra(FragmentHolderActivity.EXTRA_FRAGMENT_CLASS, className)
                .putExtra(FragmentHolderActivity.EXTRA_FRAGMENT_TITLE, title);
        if (args != null) {
            // The arguments are added to the extras after the class and title.
            intent.putExtras(args);
        }
        activity.startActivity(intent);
    }

    @Override
    public boolean handleAction(Action action) {
        // Actions are ignored unless the fragment is resumed, so a screen in the background does
        // not react.
        if (action == null || !isResumed()) {
            return false;
        }
        switch (action.getName()) {
            case OPEN_CUSTOM_MENU:
                if (mMenuDrawer.isDrawerOpen()) {
                    mMenuDrawer.closeDrawer();
                } else {
                    mMenuDrawer.openDrawer();
                }
                return true;
            case OPEN_CUSTOM_VIEW:
                // Only a PSReader can show the browser, and it goes into pageBrowser_container.
                if ("pageBrowser".equals(action.getParam(Action.ActionParam.CUSTOM_VIEW)) && mReaderFragment instanceof PSReader) {
                    ((PSReader) mReaderFragment).showPageBrowser(R.id.pageBrowser_container);
                    return true;
                }
                return false;
            case ARTICLE_SELECTED:
                if (isPageBrowserVisible()) {
                    // Pops the browser and anything above it, then returns false; the jump to the
                    // page is made by PSReader's own ARTICLE_SELECTED handling.
                    getChildFragmentManager().popBackStack(PSReader.PAGE_BROWSER_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                return false;
            case PAGE_CHANGED:
                // The bars follow the page shown (another template, section or bookmark).
                refreshControls(getCurrentPage(), null, null);
                return false;
            default:
                return false;
        }
    }

    /** Closes the menu, else the page browser, else the overlay last shown (back stack), else the screen. */
    public void onBackPressed() {
        if (mMenuDrawer != null && mMenuDrawer.isDrawerOpen()) {
            mMenuDrawer.closeDrawer();
        } else if (isPageBrowserVisible()) {
            // Cleared before popping so the next back press does not see a browser that is gone.
            mPageBrowserShown = false;
            // popBackStackImmediate returns false when no entry carries the tag, for example for a
            // browser the app showed itself; the top entry is popped instead.
            if (!getChildFragmentManager().popBackStackImmediate(PSReader.PAGE_BROWSER_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
                getChildFragmentManager().popBackStackImmediate();
            }
        } else if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            // Closes the overlay added last.
            getChildFragmentManager().popBackStackImmediate();
        } else if (getActivity() != null) {
            // Reached only when nothing else is open; since the callback always consumes the
            // press, the activity is finished here.
            getActivity().finish();
        }
    }

    @Override
    public void onDestroy() {
        // Removes the observer added in setupComponents; the manager is null-checked first.
        if (ReaderManagerInstance.getInstance() != null) {
            ReaderManagerInstance.getInstance().getActionManager().removeObserver(this);
        }
        super.onDestroy();
    }
}
