/*
 * Base of the reader hosted in a fragment (in a screen of the app) rather than in its own
 * activity: the layout (getLayout, the reader screen's by default) with its header bar as the
 * toolbar. handleToolbarView shows a toolbar view made by the app in the header's place;
 * applyToolbarLayoutParams resizes the toolbar.
 */
package com.sollario.reader_sdk.fragment.withtoolbar;

import android.view.View;
import android.view.ViewGroup;

import com.sollario.reader_sdk.component.navigation.PSNavigationBarView;
import com.sollario.reader_sdk.fragment.BaseFragment;
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R;

public abstract class ReaderWithToolbarFragment extends BaseFragment {
    public static final String TAG = "PS_ReaderWithToolbarFragment";

    public PSNavigationBarView mHeaderNavBar;
    public PSNavigationBarView mFooterNavBar;
    /** The toolbar shown: the header bar, or a view the app gave (handleToolbarView). */
    public View mToolbarView;

    @Override
    protected int getLayout() {
        return R.layout.ps_activity_reader;
    }

    @Override
    protected void setupViews(View rootView) {
        mHeaderNavBar = rootView.findViewById(R.id.navigationBar);
        mFooterNavBar = rootView.findViewById(R.id.footerNavigationBar);
        mToolbarView = mHeaderNavBar;
    }

    /** Shows the view in the header bar's place (the bar is hidden). */
    public static void handleToolbarView(ReaderWithToolbarFragment fragment, View toolbarView) {
        if (fragment == null || toolbarView == null || fragment.mHeaderNavBar == null || toolbarView == fragment.mToolbarView) {
            return;
        }
        ViewGroup parent = (ViewGroup) fragment.mHeaderNavBar.getParent();
        if (toolbarView.getParent() != null) {
            ((ViewGroup) toolbarView.getParent()).removeView(toolbarView);
        }
        if (fragment.mToolbarView != fragment.mHeaderNavBar) {
            parent.removeView(fragment.mToolbarView);
        }
        parent.addView(toolbarView, parent.indexOfChild(fragment.mHeaderNavBar));
        fragment.mHeaderNavBar.setVisibility(View.GONE);
        fragment.mToolbarView = toolbarView;
    }

    public static void applyToolbarLayoutParams(ReaderWithToolbarFragment fragment, ViewGroup.LayoutParams layoutParams) {
        if (fragment != null && fragment.mToolbarView != null && layoutParams != null) {
            fragment.mToolbarView.setLayoutParams(layoutParams);
        }
    }
}
