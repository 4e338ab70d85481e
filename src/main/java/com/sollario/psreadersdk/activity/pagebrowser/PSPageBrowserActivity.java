/*
 * Page browser screen: it loads an edition named in the launching Intent, shows its pages in an
 * image carousel, and links that carousel to a row of section tabs in both directions. setupViews
 * finds the views and wires the listeners, setupComponents registers the activity as an action
 * observer, setupArguments reads the Intent and requests the edition, and loadContent posts the
 * title and current page list to the UI thread. The edition callback replaces the pages list and
 * the page-to-tab map on the UI thread, where the view listeners also read them. The observer is
 * enabled on resume, disabled on pause and removed on destroy, and only NOT_SUPPORTED and
 * CLOSE_VIEW actions are handled. Every step reports Throwables through ReaderManager.reportError
 * instead of throwing.
 */
package com.sollario.psreadersdk.activity.pagebrowser;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.tabs.TabLayout;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.ReaderManagerInstance;
import com.sollario.reader_sdk.activity.CustomToolbarActivity;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.IActionListener;
import com.sollario.reader_sdk.component.callbacks.EditionCallback;
import com.sollario.reader_sdk.component.object.config.IConfigNavigationBar;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericViewSettings;
import com.sollario.reader_sdk.component.object.content.BaseReaderContent;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.widget.ImageCarouselView;
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R;

import java.util.List;

public class PSPageBrowserActivity extends CustomToolbarActivity implements IActionListener {

    //Constants
    public static final int DEFAULT_TAB_INDEX = 0;

    //Selects the tab of the carousel's main page when set
    public volatile boolean active = true;

    //Views
    public ImageCarouselView imageCarousel;
    public TabLayout sectionTabs;
    public TextView titleView;

    //Data
    public SparseIntArray tabIndexByPage;
    public List<BaseReaderContent> editions;
    /**
     * Filled from the edition delivered to setupArguments; the carousel, the item click listener
     * and the tab listener all index into this list.
     */
    public List<BaseReaderPage> pages;

    //Nav from other view
    public int startPage = -1;

    /**
     * Looks up the page number in tabIndexByPage and returns the tab at that index, or null when
     * the map is missing, the number has no entry (the -1 default), or the lookup throws, in which
     * case the error is reported. For example, an entry mapping page 5 to 2 makes a page numbered
     * 5 return the third tab.
     */
    public final TabLayout.Tab getTabForPage(BaseReaderPage page)
    {
        try {
            if (tabIndexByPage != null) {
                int tabIndex = tabIndexByPage.get(page.getPageNum(), -1);
                if (tabIndex > -1) {
                    return sectionTabs.getTabAt(tabIndex);
                }
            }
            return null;
        }catch (Throwable t)
        {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, "PS_PSPageBrowserActivity");
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
            return null;
        }
    }

    /**
     * Makes the "All Pages" tab and one tab per run of pages of one section, maps each page number
     * to its section's tab, and scrolls the carousel to the start page.
     */
    private void buildSectionTabs() {
        sectionTabs.removeAllTabs();
        sectionTabs.addTab(sectionTabs.newTab().setText("All Pages"));
        int startIndex = 0;
        for (int i = 0; i < pages.size(); i++) {
            BaseReaderPage page = pages.get(i);
            String section = page.getSectionName();
            if (!TextUtils.isEmpty(section)) {
                if (!section.contentEquals(sectionTabs.getTabAt(sectionTabs.getTabCount() - 1).getText())) {
                    sectionTabs.addTab(sectionTabs.newTab().setText(section), false);
                }
                tabIndexByPage.put(page.getPageNum(), sectionTabs.getTabCount() - 1);
            }
            if (page.getPageNum() == startPage) {
                startIndex = i;
            }
        }
        imageCarousel.scrollToPosition(startIndex);
    }

    @Override
    public final void doPostOnResume(boolean firstRun) {
        super.doPostOnResume(firstRun);

        try {
            // Turns on the observer registered in setupComponents, mirroring disableObserver in
            // onPause.
            ReaderManagerInstance.getInstance().getActionManager().enableObserver(this);
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, "PS_PSPageBrowserActivity");
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
    }

    @Override
    public final IConfigNavigationBar getConfigFooterNavBar() {
        return getConfig().getPageBrowser().getFooter();
    }

    @Override
    public final IConfigNavigationBar getConfigHeaderNavBar() {
        return getConfig().getPageBrowser().getHeader();
    }

    @Override
    public final PSConfigGenericViewSettings getConfigSettings() {
        return getConfig().getPageBrowser().getSettings();
    }

    @Override
    public final int getLayout() {
        return R.layout.activity_pagebrowser;
    }

    @Override
    public final boolean handleAction(Action action)
    {
        // Unlike the bookmark screens, unhandled, null or failing actions are not passed to a
        // parent; false tells the caller the action was not consumed.
        if(action != null) {
            try {
                Action.ActionName actionName = action.getName();
                switch (actionName) {
                    case NOT_SUPPORTED: {
                        // The action manager decides how to present an unsupported action, using
                        // this activity as the context.
                        ReaderManagerInstance.getInstance().getActionManager().handleNotSupported(this, action);
                        return true;
                    }
                    case CLOSE_VIEW: {
                        // CLOSE_VIEW leaves through back navigation, so it behaves exactly like
                        // the back button.
                        onBackPressed();
                        Log.d("PS_PSPageBrowserActivity", "Action: " + actionName);
                        return true;
                    }
                    default:
                        break;
                }
            }
            catch (Throwable t) {
                ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, "PS_PSPageBrowserActivity");
                exception.setInternalException(t);
                ReaderManager.reportError(exception);
            }
        }
        return false;
    }

    @Override
    public final void loadContent() {
        super.loadContent();

        try{
            // The runnable reads pages when it runs, not when it is posted; if the edition has not
            // arrived yet, the carousel gets whatever pages holds then until the edition callback
            // replaces it.
            PSThreadManager.getInstance().submitOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // This literal is the same one onTabSelected treats as the tab that
                            // does not scroll.
                            titleView.setText("All Pages");
                            imageCarousel.setContent(pages);
                        }
                    });
        }
        catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, "PS_PSPageBrowserActivity");
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
    }

    @Override
    public final void onDestroy() {
        try {
            // Ends the registration made in setupComponents, before the base class tears the
            // activity down.
            ReaderManagerInstance.getInstance().getActionManager().removeObserver(this);
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, "PS_PSPageBrowserActivity");
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        try {
            // Disabled before super.onPause, pairing with enableObserver in doPostOnResume; the
            // observer stays registered until onDestroy.
            ReaderManagerInstance.getInstance().getActionManager().disableObserver(this);
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, "PS_PSPageBrowserActivity");
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
        super.onPause();
    }

    @Override
    public final void setupArguments() {
        super.setupArguments();
        try {
            Intent intent = getIntent();
            if (intent != null) {
                // With no extra present, startPage becomes 1; it keeps its initial -1 only when
                // there is no Intent or reading fails before this line.
                startPage = intent.getIntExtra("pageBrowserStartPage", 1);
                String editionId = intent.getStringExtra("arg_edition_id");
                // A null or empty edition id skips the request, so nothing is loaded and pages
                // keeps its previous value.
                if (!TextUtils.isEmpty(editionId)) {
                    ReaderManagerInstance.getInstance().getContentManager().getEdition(editionId, new EditionCallback() {
                        @Override
                        public void onFailed(ReaderEdition edition, ContentException exception) {
                            ReaderManager.reportError(exception);
                        }

                        //Show the edition's pages
                        @Override
                        public void onReady(final ReaderEdition edition) {
                            try {
                                // The pages are applied inside a UI-thread runnable because the
                                // carousel is a view and the callback may arrive on another
                                // thread.
                                PSThreadManager.getInstance().submitOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (edition != null) {
                                                // The same list object is stored and handed to the
                                                // carousel, so later indexOf lookups in the click
                                                // listener match the carousel's items.
                                                PSPageBrowserActivity.this.pages = edition.getPages();
                                                imageCarousel.setContent(PSPageBrowserActivity.this.pages);

                                                // A fresh map drops any entries tied to the previous
                                                // page list; it is filled with the section tabs below.
                                                tabIndexByPage = new SparseIntArray();
                                                buildSectionTabs();
                                            }
                                        } catch (Throwable t) {
                                            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, "PS_PSPageBrowserActivity");
                                            exception.setInternalException(t);
                                            ReaderManager.reportError(exception);
                                        }
                                    }
                                });
                            } catch (Throwable t) {
                                ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, "PS_PSPageBrowserActivity");
                                exception.setInternalException(t);
                                ReaderManager.reportError(exception);
                            }
                        }
                    });
                }
            }
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, "PS_PSPageBrowserActivity");
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
    }

    @Override
    public final void setupComponents() {
        super.setupComponents();
        try {
            // Registration happens once here; resume, pause and destroy then only enable, disable
            // or remove this same observer.
            ReaderManagerInstance.getInstance().getActionManager().addObserver(this);
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, "PS_PSPageBrowserActivity");
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
    }

    @Override
    public final void setupViews() {
        super.setupViews();
        try {
            //Create
            tabIndexByPage = new SparseIntArray();

            //Views
            sectionTabs = findViewById(R.id.pagebrowser_sections);
            imageCarousel = findViewById(R.id.pagebrowser_imageCarousel);

            //Listeners
            //On item click
            final ImageCarouselView.ClickListener clickListener = new ImageCarouselView.ClickListener() {
                @Override
                public void onItemClick(@NonNull BaseReaderContent item) {
                    //Open page
                    int index = pages.indexOf(item);
                    ReaderManagerInstance.getInstance().getContentManager().openEdition(PSPageBrowserActivity.this, item.getEditionGuid(), true, index);
                }
            };

            imageCarousel.setImageClickListener(clickListener);
            //On main item changed
            ImageCarouselView.ImageCarouselListener carouselListener = new ImageCarouselView.ImageCarouselListener() {
                @Override
                public void onMainImageChanged(@Nullable BaseReaderContent item) {
                    if (active) {
                        // The carousel item is cast to BaseReaderPage before the lookup; selecting
                        // the tab fires onTabSelected below, which scrolls the carousel to that
                        // section's first page.
                        TabLayout.Tab tab = getTabForPage((BaseReaderPage) item);
                        if (tab != null) {
                            tab.select();
                        }
                    }
                }
            };
            imageCarousel.setOnMainImageChangedListener(carouselListener);

            //Click == scroll to page
            sectionTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // The tab text is used as the section name; the All Pages tab leaves the
                    // carousel where it is.
                    String section = tab.getText().toString();
                    int index = 0;
                    if (!"All Pages".equals(section)) {
                        //FindPage for section
                        for (BaseReaderPage page : pages) {
                            if (section.equals(page.getSectionName())) {
                                break;
                            }
                            index++;
                        }
                        //ScrollPage
                        imageCarousel.scrollToPosition(index);
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
            // The title view is looked up here and written by the runnable that loadContent posts.
            titleView = findViewById(R.id.pagebrowser_title);
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, "PS_PSPageBrowserActivity");
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
    }

}
