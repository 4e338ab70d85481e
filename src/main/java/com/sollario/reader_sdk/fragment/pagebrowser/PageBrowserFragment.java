/*
 * Base of the page browsers: loads an edition's pages (fetchContents), or shows the pages given
 * (setPages, with arg_manual_load), in a carousel with one tab per section (the runs of pages with
 * the same section name, unless sections are given). A tab scrolls the carousel to its section; a
 * tapped page goes to onIndexClickedListener; the current page's tab is selected
 * (handlePageChanged) and the tabs redrawn (updateTabs: text, typeface of the selected tab). The
 * show/hide flags (header, close, tab strip, page numbers ...) are set before the view is made.
 */
package com.sollario.reader_sdk.fragment.pagebrowser;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.sollario.reader_sdk.ReaderManagerInstance;
import com.sollario.reader_sdk.adapter.ImageCarouselAdapter;
import com.sollario.reader_sdk.component.images.ImageOptions;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.IActionListener;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.listener.IBrowsable;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.PageBrowserPage;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderSection;
import com.sollario.reader_sdk.fragment.BaseFragment;
import com.sollario.reader_sdk.fragment.reader.PSReader;
import com.sollario.reader_sdk.widget.ImageCarouselView;
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R;

import java.util.ArrayList;
import java.util.List;

/**
 * BaseFragment's lifecycle drives it. setupArguments reads the edition guid, the start page and
 * the manual flag. setupViews binds the carousel, tab strip and progress bar, and hooks up tab and
 * tap listeners. loadContent registers the fragment for actions and calls fetchContents. Both the
 * load path and the given-pages path end in obtainedPagesFromDB, which copies the pages, builds
 * sections, fills the carousel, jumps to the start page, rebuilds the tabs and selects the start
 * page's tab. When the code itself selects a tab it sets mSelectingTab, so the tab listener does
 * not scroll the carousel.
 */
public class PageBrowserFragment<T> extends BaseFragment implements IActionListener {
    public static final String ARG_START_PAGE = "arg_start_page";
    public static final String ARG_MANUAL_LOAD = "arg_manual_load";

    /**
     * Each element is cast to IBrowsable when used; only BaseReaderPage entries yield section
     * names and picture data.
     */
    public List<T> mPages;
    /**
     * Kept in ascending start-page order, which findTabForPage relies on; built by buildSections
     * or given through setSections.
     */
    public List<ReaderSection> mSections = new ArrayList<>();
    public ImageCarouselView mImageCarouselView;
    public TabLayout mSectionTabs;
    public View mProgressBar;
    public PageCollection mPageCollection;
    public String mEditionGuid;
    /**
     * Index of the page shown first, 0 by default; an index outside the list selects no tab.
     */
    public int mStartPage;
    public int mVisibility = View.VISIBLE;
    /**
     * True while the code itself selects a tab, so onTabSelected leaves the carousel where it is.
     */
    private boolean mSelectingTab;
    /** The pages are given (setPages), not loaded. */
    public boolean mManualLoad;
    public View mProgressBarText;
    public View mJumpControlsView;
    public boolean mIsPopup;
    /**
     * Both fonts are null unless set; a null font leaves the tab text's typeface unchanged.
     */
    public Typeface mPrimaryFont;
    public Typeface mSecondaryFont;
    public boolean showFooter = true;
    protected boolean mShowDividers = true;
    protected boolean mShowTopTitle = true;
    protected boolean mEnableSkipBtns = true;
    protected boolean mApplyTopMargin = true;
    protected boolean mApplyItemDecoration;
    protected boolean mShowEditButton = true;
    protected boolean mShowClose = true;
    /**
     * Read in setupViews and updateSectionTabs, so it must be set before the view is made to take
     * effect at setup.
     */
    protected boolean mShowTabStrip = true;
    protected boolean mShowTopStrip = true;
    protected boolean mShowHeader = true;
    /**
     * Passed to the adapter in setupViews; setShowPageNumbers also updates an adapter that already
     * exists.
     */
    protected boolean mShowPageNumbers = true;

    @Override
    protected int getLayout() {
        return R.layout.ps_fragment_page_browser;
    }

    @Override
    protected void setupArguments(Bundle arguments) {
        if (arguments != null) {
            // The edition key is the reader's own; without it fetchContents asks for a null guid
            // unless setPageCollection supplied one.
            mEditionGuid = arguments.getString(PSReader.ARG_EDITION_GUID);
            mStartPage = arguments.getInt(ARG_START_PAGE, 0);
            mManualLoad = arguments.getBoolean(ARG_MANUAL_LOAD, false);
        }
    }

    @Override
    protected void setupViews(View rootView) {
        mImageCarouselView = rootView.findViewById(R.id.pageBrowser_carousel);
        mSectionTabs = rootView.findViewById(R.id.pageBrowser_sections);
        mProgressBar = rootView.findViewById(R.id.pageBrowser_progressBar);
        // Carousel taps go to the overridable onIndexClickedListener.
        mImageCarouselView.setIndexClickListener(this::onIndexClickedListener);
        // Only an ImageCarouselAdapter receives the image options and the page-number flag.
        if (mImageCarouselView.getAdapter() instanceof ImageCarouselAdapter) {
            ImageCarouselAdapter adapter = (ImageCarouselAdapter) mImageCarouselView.getAdapter();
            adapter.initImageOptions(buildImageOptions());
            adapter.mShowPageNumbers = mShowPageNumbers;
        }
        mSectionTabs.setVisibility(mShowTabStrip ? View.VISIBLE : View.GONE);
        mSectionTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Skipped while handlePageChanged or updateTabs selects the tab, so a page change
                // does not scroll back to the section's start.
                if (!mSelectingTab) {
                    onSectionTabSelected(tab);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting always scrolls, so tapping the current tab returns to its section's
                // first page.
                onSectionTabSelected(tab);
            }
        });
    }

    /** Loads (or shows the given) pages once the view is made. */
    @Override
    public void loadContent() {
        // Without a view there is nothing to fill, and no observer is registered.
        if (mRootView == null) {
            return;
        }
        // Balanced by the removal in onDestroy.
        ReaderManagerInstance.getInstance().getActionManager().addObserver(this);
        fetchContents();
    }

    /** Loads the edition's pages; given pages are shown as they are. */
    protected void fetchContents() {
        // Manual mode without given pages falls through and loads the edition like the normal
        // mode.
        if (mManualLoad && mPages != null) {
            obtainedPagesFromDB(mPages);
            return;
        }
        mProgressBar.setVisibility(View.VISIBLE);
        ReaderManagerInstance.getInstance().getContentManager().getEdition(mEditionGuid, (com.sollario.reader_sdk.component.content.ContentOptions) null,
                (IContentManager.ContentCallback<ReaderEdition>) (edition, e) -> {
                    // The callback can arrive after the fragment is removed or its view is gone;
                    // nothing is touched then.
                    if (!isAdded() || mRootView == null) {
                        return;
                    }
                    mPageCollection = edition;
                    // The error argument is not read; a null edition shows an empty carousel.
                    obtainedPagesFromDB(edition != null ? edition.getPages() : null);
                });
    }

    @SuppressWarnings("unchecked")
    protected void obtainedPagesFromDB(List<?> pages) {
        mProgressBar.setVisibility(View.GONE);
        // A copy, so later changes to the caller's list do not reach the carousel; null becomes an
        // empty list.
        mPages = pages != null ? new ArrayList<>((List<T>) pages) : new ArrayList<>();
        // Sections are rebuilt except in manual mode with given, non-empty sections; in loaded
        // mode any sections from setSections are replaced.
        if (!mManualLoad || mSections == null || mSections.isEmpty()) {
            buildSections();
        }
        List<PageBrowserPage> items = new ArrayList<>();
        for (T page : mPages) {
            items.add(buildPageBrowserPage((IBrowsable) page));
        }
        mImageCarouselView.setItems(items);
        // The current page is set first, then the carousel scrolls there without animation.
        mImageCarouselView.setCurrentPage(mStartPage);
        mImageCarouselView.scrollToSelectedChild(mStartPage, false);
        updateSectionTabs();
        // With mStartPage out of range the page is null and no tab is selected.
        handlePageChanged(mStartPage, getPageForPosition(mStartPage));
    }

    /** One section per run of pages with the same section name, starting at its first page. */
    protected void buildSections() {
        // Names [A, A, null, A, B] give A at 0, A at 3 and B at 4: a page without a section name
        // ends a run, so the same name after it starts a new section.
        mSections = new ArrayList<>();
        String last = null;
        for (int i = 0; i < mPages.size(); i++) {
            String name = mPages.get(i) instanceof BaseReaderPage ? ((BaseReaderPage) mPages.get(i)).getSectionName() : null;
            // Pages that are not BaseReaderPage count as having no section name.
            if (name != null && !name.equals(last)) {
                ReaderSection section = new ReaderSection();
                section.setName(name);
                section.setStartPage(i);
                mSections.add(section);
            }
            last = name;
        }
    }

    public PageBrowserPage buildPageBrowserPage(IBrowsable browsable) {
        PageBrowserPage item = new PageBrowserPage();
        // Any other type gives an empty item.
        if (browsable instanceof BaseReaderPage) {
            BaseReaderPage page = (BaseReaderPage) browsable;
            item.setId(page.getId());
            item.setName(page.getName());
            item.setDisplayName(page.getDisplayName());
            item.setMeta(page.getSectionName());
            item.setNumber(page.getPageNum());
            item.setUrl(ReaderManagerInstance.getInstance().getEndpointManager()
                    .getPageJpgEndpoint(page.getPageId(), page.isEncrypted(), 0L).toString());
        }
        return item;
    }

    public void updateSectionTabs() {
        // Tabs are added unselected, so none is selected until handlePageChanged or updateTabs
        // picks one.
        mSectionTabs.removeAllTabs();
        for (ReaderSection section : mSections) {
            TabLayout.Tab tab = mSectionTabs.newTab().setTag(section);
            mSectionTabs.addTab(tab, false);
            updateTab(tab);
        }
        setTabColours();
        // Hidden when there are no sections, even with the strip enabled.
        mSectionTabs.setVisibility(mSections.isEmpty() || !mShowTabStrip ? View.GONE : View.VISIBLE);
    }

    /** A section's tab: its text and look. */
    public void updateTab(TabLayout.Tab tab) {
        if (tab != null) {
            // A tab tagged with anything but a section gets empty text.
            tab.setText(getTextForSectionTab(tab.getTag() instanceof ReaderSection ? (ReaderSection) tab.getTag() : null));
            setTabAppearance(tab, false);
        }
    }

    public String getTextForSectionTab(ReaderSection section) {
        return section != null && section.getName() != null ? section.getName() : "";
    }

    /** The tab's text takes the selected or the default typeface. */
    public void setTabAppearance(TabLayout.Tab tab, boolean notifyChanged) {
        if (tab == null || tab.view == null) {
            return;
        }
        // The typeface depends on the tab's current selection state, so the result changes with
        // selection.
        Typeface typeface = tab.isSelected() ? getSelectedTabTypeface() : getDefaultTabTypeface();
        // Every TextView child of the tab's view receives it.
        for (int i = 0; i < tab.view.getChildCount(); i++) {
            if (tab.view.getChildAt(i) instanceof TextView && typeface != null) {
                ((TextView) tab.view.getChildAt(i)).setTypeface(typeface);
            }
        }
        if (notifyChanged) {
            tab.view.invalidate();
        }
    }

    /** The tab strip takes the reader's secondary colour. */
    public void setTabColours() {
        ReaderManagerInstance.getInstance().getStylingManager().applyBackgroundColor(mSectionTabs, "reader_secondary");
    }

    public Typeface getDefaultTabTypeface() {
        return mSecondaryFont;
    }

    public Typeface getSelectedTabTypeface() {
        return mPrimaryFont;
    }

    /** Selects the page's tab (if any) and redraws the tabs, the selected one last. */
    public void updateTabs(IBrowsable page) {
        TabLayout.Tab selected = page != null ? findTabForPage(page) : null;
        if (selected != null && !selected.isSelected()) {
            mSelectingTab = true;
            selected.select();
            mSelectingTab = false;
        }
        // The selected tab comes last: its look (and, in subclasses, its colour) is what stays.
        TabLayout.Tab current = getCurrentTab();
        for (int i = 0; i < mSectionTabs.getTabCount(); i++) {
            if (mSectionTabs.getTabAt(i) != current) {
                setTabAppearance(mSectionTabs.getTabAt(i), true);
            }
        }
        setTabAppearance(current, true);
    }

    public TabLayout.Tab getCurrentTab() {
        // -1, and so null, when there is no strip or no tab is selected.
        int index = mSectionTabs != null ? mSectionTabs.getSelectedTabPosition() : -1;
        return index >= 0 ? mSectionTabs.getTabAt(index) : null;
    }

    /** A section was chosen by its tab (for the app's tracking). */
    public void trackSectionSelected(ReaderSection section) {
    }

    /** How the carousel's pictures show. */
    public ImageOptions buildImageOptions() {
        return new ImageOptions();
    }

    public IBrowsable getPageForPosition(int position) {
        // A null list or an out-of-range position gives null.
        return mPages != null && position >= 0 && position < mPages.size() ? (IBrowsable) mPages.get(position) : null;
    }

    /** The tab of the section holding the page. */
    public TabLayout.Tab findTabForPage(IBrowsable page) {
        // indexOf compares with equals; a page not in the list gives -1, skips the loop and finds
        // no tab.
        int index = mPages != null ? mPages.indexOf(page) : -1;
        TabLayout.Tab found = null;
        for (int i = 0; i < mSectionTabs.getTabCount() && index >= 0; i++) {
            TabLayout.Tab tab = mSectionTabs.getTabAt(i);
            // The last tab whose section starts at or before the page wins: with sections at 0, 3
            // and 5, page 4 matches 0 and 3, and the tab for 3 is kept.
            if (tab != null && tab.getTag() instanceof ReaderSection && ((ReaderSection) tab.getTag()).getStartPage() <= index) {
                found = tab;
            }
        }
        return found;
    }

    /** The page at the position is the current one: its tab is selected. */
    public void handlePageChanged(int position, IBrowsable page) {
        TabLayout.Tab tab = findTabForPage(page);
        if (tab != null && !tab.isSelected()) {
            // select fires onTabSelected, which the flag turns into a no-op so the carousel stays
            // on the page it already shows.
            mSelectingTab = true;
            tab.select();
            mSelectingTab = false;
        }
    }

    /** A section's tab scrolls the carousel to its first page. */
    public void onSectionTabSelected(TabLayout.Tab tab) {
        if (tab != null && tab.getTag() instanceof ReaderSection) {
            // An animated scroll to the section's first page.
            mImageCarouselView.scrollToSelectedChild(((ReaderSection) tab.getTag()).getStartPage(), true);
            trackSectionSelected((ReaderSection) tab.getTag());
        }
    }

    /** A page was tapped. */
    public void onIndexClickedListener(View view, int index) {
        // Here a tap only moves the tab selection; subclasses add opening the page.
        handlePageChanged(index, getPageForPosition(index));
    }

    public List<ReaderSection> getSections() {
        return mSections;
    }

    public void setSections(ArrayList<ReaderSection> sections) {
        // Stored as given; obtainedPagesFromDB keeps them only in manual mode when they are not
        // empty.
        mSections = sections;
    }

    public List<T> getPages() {
        return mPages;
    }

    @SuppressWarnings("unchecked")
    public void setPages(List<? extends T> pages) {
        // Copied; null stays null, which makes fetchContents load the edition instead.
        mPages = pages != null ? new ArrayList<>((List<T>) pages) : null;
    }

    public void setPageCollection(PageCollection pageCollection) {
        mPageCollection = pageCollection;
        // The collection's edition guid is used only when the arguments gave none.
        if (pageCollection != null && mEditionGuid == null) {
            mEditionGuid = pageCollection.getEditionGuid();
        }
    }

    public void setShowDividers(boolean show) {
        mShowDividers = show;
    }

    public void setShowTopTitle(boolean show) {
        mShowTopTitle = show;
    }

    public void setEnableSkipBtns(boolean enable) {
        mEnableSkipBtns = enable;
    }

    public void setApplyTopMargin(boolean apply) {
        mApplyTopMargin = apply;
    }

    public void setApplyItemDecoration(boolean apply) {
        mApplyItemDecoration = apply;
    }

    public void setShowEditButton(boolean show) {
        mShowEditButton = show;
    }

    public void setShowClose(boolean show) {
        mShowClose = show;
    }

    public void setShowTabStrip(boolean show) {
        mShowTabStrip = show;
    }

    public void setShowTopStrip(boolean show) {
        mShowTopStrip = show;
    }

    public void setShowHeader(boolean show) {
        mShowHeader = show;
    }

    /** Page numbers under the pictures (the carousel's labels). */
    public void setShowPageNumbers(boolean show) {
        mShowPageNumbers = show;
        // Before the view exists only the field changes, and setupViews applies it.
        if (mImageCarouselView != null && mImageCarouselView.getAdapter() instanceof ImageCarouselAdapter) {
            ((ImageCarouselAdapter) mImageCarouselView.getAdapter()).mShowPageNumbers = show;
        }
    }

    public boolean usable() {
        // Looser than BaseFragment.usable: it does not check the activity.
        return isAdded() && mRootView != null;
    }

    @Override
    public boolean handleAction(Action action) {
        // Always false, so actions are never taken by this fragment.
        return false;
    }

    @Override
    public void onDestroy() {
        // Removed only when the reader manager still exists.
        if (ReaderManagerInstance.getInstance() != null) {
            ReaderManagerInstance.getInstance().getActionManager().removeObserver(this);
        }
        super.onDestroy();
    }
}
