/*
 * Base of the saved-content screens: the screen's adapter (getAdapter) pages through its saved
 * content in a pager with tabs; loadContent gives the bookmarks screen its one page, the saved
 * pages. As an action observer (enabled while resumed) it closes on CLOSE_VIEW, hands
 * NOT_SUPPORTED to the action manager and opens a saved page (OPEN_SAVED_PAGE) in the reader.
 */
package com.sollario.psreadersdk.activity.bookmarks;

import com.google.android.material.tabs.TabLayout;
import com.sollario.reader_sdk.ReaderManagerInstance;
import com.sollario.reader_sdk.activity.CustomToolbarActivity;
import com.sollario.reader_sdk.adapter.PSContentAdapter;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.IActionListener;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.reader.PSReaderPager;
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R;

import java.util.ArrayList;
import java.util.Collections;

public abstract class BookmarksContainerActivity extends CustomToolbarActivity implements IActionListener {
    protected PSReaderPager mViewPager;
    protected PSContentAdapter mAdapter;

    public PSContentAdapter getAdapter() {
        return new PSContentAdapter(getSupportFragmentManager());
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        mViewPager = findViewById(R.id.bookmarks_viewPager);
        mAdapter = getAdapter();
        mViewPager.setAdapter(mAdapter);
        ((TabLayout) findViewById(R.id.bookmarks_tabs)).setupWithViewPager(mViewPager);
        disablePageSwipe();
    }

    @Override
    protected void setupComponents() {
        super.setupComponents();
        ReaderManagerInstance.getInstance().getActionManager().addObserver(this);
    }

    @Override
    public void loadContent() {
        updateItems(new ArrayList<>(Collections.singletonList(new ReaderPage())));
    }

    public void updateItems(ArrayList<?> items) {
        mAdapter.updateItems(items);
    }

    /** The pager pages on swipes unless a screen turns that off. */
    public void disablePageSwipe() {
    }

    @Override
    public boolean handleAction(Action action) {
        if (action == null) {
            return false;
        }
        switch (action.getName()) {
            case NOT_SUPPORTED:
                ReaderManagerInstance.getInstance().getActionManager().handleNotSupported(this, action);
                return true;
            case CLOSE_VIEW:
                onBackPressed();
                return true;
            case OPEN_SAVED_PAGE:
                ContentOptions options = new ContentOptions();
                options.pageId = (String) action.getParam(Action.ActionParam.PAGE_GUID);
                ReaderManagerInstance.getInstance().loadReader(this,
                        (String) action.getParam(Action.ActionParam.EDITION_GUID), options, null);
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void doPostOnResume(boolean isFirstResume) {
        super.doPostOnResume(isFirstResume);
        ReaderManagerInstance.getInstance().getActionManager().enableObserver(this);
    }

    @Override
    protected void onPause() {
        ReaderManagerInstance.getInstance().getActionManager().disableObserver(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        ReaderManagerInstance.getInstance().getActionManager().removeObserver(this);
        super.onDestroy();
    }
}
