/*
 * Base of the reader's configured screens (archive, search, page browser, ...): each takes its
 * section of the reader config (getConfigHeaderNavBar, getConfigFooterNavBar, getConfigSettings)
 * and shows its bars in the layout's R.id.navigationBar and R.id.footerNavigationBar; a configured
 * header takes the plain toolbar's place. Order on create: setupArguments, the layout, setupViews,
 * setupComponents, setupHeader, setupToolbar, doPostOnCreate, loadContent; doPostOnResume on every
 * resume (true the first time). When mContentLoadCallback fires: onFirstLoad the first time,
 * onContentUpdated after that, then onContentLoaded.
 */
package com.sollario.reader_sdk.activity;

import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.ReaderManagerInstance;
import com.sollario.reader_sdk.component.listener.LoadingCallback;
import com.sollario.reader_sdk.component.navigation.PSNavigationBarView;
import com.sollario.reader_sdk.component.object.config.IConfigNavigationBar;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericViewSettings;
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R;

public abstract class CustomToolbarActivity extends BaseToolbarActivity {
    /** Intent extra: the screen was opened from the reader (a tapped edition opens in it). */
    public static final String ARG_LOADED_FROM_READER = "arg_loaded_from_reader";

    protected PSNavigationBarView mHeaderNavBar;
    protected PSNavigationBarView mFooterNavBar;
    protected boolean mWasLoadedFromReader;
    private boolean mFirstResume = true;
    private boolean mFirstLoad = true;

    private final PSNavigationBarView.NavigationBarListener mNavBarListener = new PSNavigationBarView.NavigationBarListener() {
        @Override
        public void onLoaded(PSNavigationBarView navigationBar) {
            onNavBarLoaded(navigationBar == mFooterNavBar);
        }
    };

    public abstract IConfigNavigationBar getConfigHeaderNavBar();

    public abstract IConfigNavigationBar getConfigFooterNavBar();

    public abstract PSConfigGenericViewSettings getConfigSettings();

    /** The reader config of the config manager. */
    public PSConfig getConfig() {
        ReaderManager manager = ReaderManagerInstance.getInstance();
        return manager != null && manager.getConfigManager() != null ? manager.getConfigManager().getConfig() : null;
    }

    @Override
    protected void setupContentView() {
        setupArguments();
        super.setupContentView();
        // The bars are there for every later step (a template reader sizes them before setting them up).
        mHeaderNavBar = findViewById(R.id.navigationBar);
        mFooterNavBar = findViewById(R.id.footerNavigationBar);
        setupViews();
        setupComponents();
        setupHeader(true);
    }

    protected void setupArguments() {
        mWasLoadedFromReader = getIntent().getBooleanExtra(ARG_LOADED_FROM_READER, false);
    }

    protected void setupViews() {
    }

    protected void setupComponents() {
    }

    protected void setupHeader(boolean hasHeader) {
        setupHeaderNavBar(getConfigHeaderNavBar(), false, hasHeader);
    }

    @Override
    protected void setupToolbar(boolean enableToolbar) {
        super.setupToolbar(enableToolbar && (mHeaderNavBar == null || getConfigHeaderNavBar() == null));
    }

    /**
     * Shows the header bar; backBtnInToolbar puts a back arrow in the plain toolbar. showLogo is for
     * bars that have logo items (the template bars); this bar has none.
     */
    protected void setupHeaderNavBar(IConfigNavigationBar config, boolean backBtnInToolbar, boolean showLogo) {
        if (mHeaderNavBar == null) {
            mHeaderNavBar = findViewById(R.id.navigationBar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (backBtnInToolbar && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setupNavBar(mHeaderNavBar, config);
    }

    /** Shows the footer bar; showDivider shows its keyline. */
    protected void setupFooterNavBar(IConfigNavigationBar config, boolean showDivider, boolean showLogo) {
        if (mFooterNavBar == null) {
            mFooterNavBar = findViewById(R.id.footerNavigationBar);
        }
        setupNavBar(mFooterNavBar, config);
        if (mFooterNavBar != null && mFooterNavBar.getKeyline() != null) {
            mFooterNavBar.getKeyline().setVisibility(showDivider ? View.VISIBLE : View.GONE);
        }
    }

    private void setupNavBar(PSNavigationBarView bar, IConfigNavigationBar config) {
        if (bar == null) {
            return;
        }
        // A hide still running (hideToolbar) would otherwise end after this and hide the bar again.
        bar.animate().cancel();
        bar.setAlpha(1f);
        bar.setVisibility(config != null ? View.VISIBLE : View.GONE);
        if (config != null) {
            bar.setup(config, mNavBarListener);
            setupNavBarToggle(config);
        }
    }

    /** Lets a screen show and hide its bars (on a tap, say); none do here. */
    protected void setupNavBarToggle(IConfigNavigationBar navBar) {
    }

    /** A bar's items are all shown. */
    protected void onNavBarLoaded(boolean isFooter) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        doPostOnResume(mFirstResume);
        mFirstResume = false;
    }

    protected void doPostOnResume(boolean isFirstResume) {
    }

    @Override
    protected LoadingCallback createContentLoadCallback() {
        return fromNetwork -> runOnUiThread(() -> {
            if (mFirstLoad) {
                mFirstLoad = false;
                onFirstLoad();
            } else {
                onContentUpdated();
            }
            onContentLoaded();
        });
    }

    protected void onFirstLoad() {
    }

    protected void onContentUpdated() {
    }

    protected void onContentLoaded() {
        hideProgressBar();
    }
}
