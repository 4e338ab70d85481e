/*
 * Base of the page browsers: loads an edition's pages (fetchContents) and shows them in a carousel
 * with one tab per section (the runs of pages with the same section name). A tab scrolls the
 * carousel to its section; a tapped page goes to onIndexClickedListener; the current page's tab is
 * selected (handlePageChanged).
 */
package com.sollario.reader_sdk.fragment.pagebrowser;

import android.os.Bundle;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.sollario.reader_sdk.ReaderManagerInstance;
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

public class PageBrowserFragment<T> extends BaseFragment implements IActionListener {
    public static final String ARG_START_PAGE = "arg_start_page";

    public List<T> mPages;
    public List<ReaderSection> mSections = new ArrayList<>();
    public ImageCarouselView mImageCarouselView;
    public TabLayout mSectionTabs;
    public View mProgressBar;
    public PageCollection mPageCollection;
    public String mEditionGuid;
    public int mStartPage;
    public int mVisibility = View.VISIBLE;
    private boolean mSelectingTab;

    @Override
    protected int getLayout() {
        return R.layout.ps_fragment_page_browser;
    }

    @Override
    protected void setupArguments(Bundle arguments) {
        if (arguments != null) {
            mEditionGuid = arguments.getString(PSReader.ARG_EDITION_GUID);
            mStartPage = arguments.getInt(ARG_START_PAGE, 0);
        }
    }

    @Override
    protected void setupViews(View rootView) {
        mImageCarouselView = rootView.findViewById(R.id.pageBrowser_carousel);
        mSectionTabs = rootView.findViewById(R.id.pageBrowser_sections);
        mProgressBar = rootView.findViewById(R.id.pageBrowser_progressBar);
        mImageCarouselView.setIndexClickListener(this::onIndexClickedListener);
        mSectionTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (!mSelectingTab) {
                    onSectionTabSelected(tab);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                onSectionTabSelected(tab);
            }
        });
    }

    @Override
    protected void loadContent() {
        ReaderManagerInstance.getInstance().getActionManager().addObserver(this);
        fetchContents();
    }

    /** Loads the edition's pages. */
    protected void fetchContents() {
        mProgressBar.setVisibility(View.VISIBLE);
        ReaderManagerInstance.getInstance().getContentManager().getEdition(mEditionGuid, (com.sollario.reader_sdk.component.content.ContentOptions) null,
                (IContentManager.ContentCallback<ReaderEdition>) (edition, e) -> {
                    if (!isAdded() || mRootView == null) {
                        return;
                    }
                    mPageCollection = edition;
                    obtainedPagesFromDB(edition != null ? edition.getPages() : null);
                });
    }

    @SuppressWarnings("unchecked")
    protected void obtainedPagesFromDB(List<?> pages) {
        mProgressBar.setVisibility(View.GONE);
        mPages = pages != null ? new ArrayList<>((List<T>) pages) : new ArrayList<>();
        buildSections();
        List<PageBrowserPage> items = new ArrayList<>();
        for (T page : mPages) {
            items.add(buildPageBrowserPage((IBrowsable) page));
        }
        mImageCarouselView.setItems(items);
        mImageCarouselView.setCurrentPage(mStartPage);
        mImageCarouselView.scrollToSelectedChild(mStartPage, false);
        updateSectionTabs();
        handlePageChanged(mStartPage, getPageForPosition(mStartPage));
    }

    /** One section per run of pages with the same section name, starting at its first page. */
    protected void buildSections() {
        mSections = new ArrayList<>();
        String last = null;
        for (int i = 0; i < mPages.size(); i++) {
            String name = mPages.get(i) instanceof BaseReaderPage ? ((BaseReaderPage) mPages.get(i)).getSectionName() : null;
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
        mSectionTabs.removeAllTabs();
        for (ReaderSection section : mSections) {
            mSectionTabs.addTab(mSectionTabs.newTab().setText(section.getName()).setTag(section), false);
        }
        mSectionTabs.setVisibility(mSections.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public IBrowsable getPageForPosition(int position) {
        return mPages != null && position >= 0 && position < mPages.size() ? (IBrowsable) mPages.get(position) : null;
    }

    /** The tab of the section holding the page. */
    public TabLayout.Tab findTabForPage(IBrowsable page) {
        int index = mPages != null ? mPages.indexOf(page) : -1;
        TabLayout.Tab found = null;
        for (int i = 0; i < mSectionTabs.getTabCount() && index >= 0; i++) {
            TabLayout.Tab tab = mSectionTabs.getTabAt(i);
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
            mSelectingTab = true;
            tab.select();
            mSelectingTab = false;
        }
    }

    /** A section's tab scrolls the carousel to its first page. */
    public void onSectionTabSelected(TabLayout.Tab tab) {
        if (tab != null && tab.getTag() instanceof ReaderSection) {
            mImageCarouselView.scrollToSelectedChild(((ReaderSection) tab.getTag()).getStartPage(), true);
        }
    }

    /** A page was tapped. */
    public void onIndexClickedListener(View view, int index) {
        handlePageChanged(index, getPageForPosition(index));
    }

    public List<ReaderSection> getSections() {
        return mSections;
    }

    public void setSections(ArrayList<ReaderSection> sections) {
        mSections = sections;
    }

    public boolean usable() {
        return isAdded() && mRootView != null;
    }

    @Override
    public boolean handleAction(Action action) {
        return false;
    }

    @Override
    public void onDestroy() {
        if (ReaderManagerInstance.getInstance() != null) {
            ReaderManagerInstance.getInstance().getActionManager().removeObserver(this);
        }
        super.onDestroy();
    }
}
