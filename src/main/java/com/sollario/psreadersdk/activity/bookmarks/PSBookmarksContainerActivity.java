/*
 * Bookmarks screen: supplies the inherited container activity with the bookmarks section of the
 * app config for its header bar, footer bar and view settings, plus the layout resource to
 * inflate. Each getter is overridable, so a subclass can point the same screen at another config
 * section.
 */
package com.sollario.psreadersdk.activity.bookmarks;

import com.sollario.reader_sdk.component.object.config.IConfigNavigationBar;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericViewSettings;
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R;

public class PSBookmarksContainerActivity extends BookmarksContainerActivity {

    @Override
    public IConfigNavigationBar getConfigFooterNavBar() {
        return getConfig().getBookmarks().getFooter();
    }

    @Override
    public IConfigNavigationBar getConfigHeaderNavBar() {
        return getConfig().getBookmarks().getHeader();
    }

    @Override
    public PSConfigGenericViewSettings getConfigSettings() {
        return getConfig().getBookmarks().getSettings();
    }

    @Override
    public int getLayout() {
        return R.layout.psbookmarks_container_activity;
    }
}
