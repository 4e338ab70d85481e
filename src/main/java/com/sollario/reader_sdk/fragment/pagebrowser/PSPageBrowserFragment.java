/*
 * The reader's page browser: the edition's pages with section tabs under the config's
 * "pageBrowser" header bar (its Close item sends CLOSE_VIEW; no bar when the header or close is hidden). Tapping a page opens it in the
 * reader: ARTICLE_SELECTED with the page's guid, which the reader jumps to and its screen answers
 * by closing the browser.
 */
package com.sollario.reader_sdk.fragment.pagebrowser;

import android.view.View;

import com.sollario.reader_sdk.ReaderManagerInstance;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.listener.IBrowsable;
import com.sollario.reader_sdk.component.navigation.PSNavigationBarView;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R;

public class PSPageBrowserFragment<T> extends PageBrowserFragment<T> {
    public static final String TAG = "PS_PageBrowserFragment";

    public PSNavigationBarView mHeaderNavBar;

    @Override
    protected void setupViews(View rootView) {
        super.setupViews(rootView);
        mHeaderNavBar = rootView.findViewById(R.id.navigationBar);
        PSConfig config = ReaderManagerInstance.getInstance().getConfigManager().getConfig();
        if (mShowHeader && mShowClose && config != null && config.getPageBrowser() != null && config.getPageBrowser().getHeader() != null) {
            mHeaderNavBar.setup(config.getPageBrowser().getHeader(), null);
        } else {
            mHeaderNavBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onIndexClickedListener(View view, int index) {
        super.onIndexClickedListener(view, index);
        openBrowsable(this, getPageForPosition(index));
    }

    /** Opens the page in the reader. */
    public static void openBrowsable(PSPageBrowserFragment<?> fragment, IBrowsable browsable) {
        if (fragment == null || !fragment.usable() || !(browsable instanceof BaseReaderPage)) {
            return;
        }
        BaseReaderPage page = (BaseReaderPage) browsable;
        Action action = new Action(Action.ActionName.ARTICLE_SELECTED, TAG);
        action.addParam(Action.ActionParam.PAGE_GUID, page.getId());
        action.addParam(Action.ActionParam.PAGE_NUM, page.getPageNum());
        action.addParam(Action.ActionParam.EDITION_GUID, page.getEditionGuid());
        ReaderManagerInstance.getInstance().getActionManager().notify(action);
    }
}
