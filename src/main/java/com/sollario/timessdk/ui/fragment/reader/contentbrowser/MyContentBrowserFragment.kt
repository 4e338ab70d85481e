/*
 * Shows the user's bookmarked template pages as a carousel under a single section tab.
 * fetchContents asks the content manager's database for bookmarked template pages.
 * FetchContentsFromDbCallback groups the result into page collections, stores the pages in mPages
 * and calls loadContent, which queues a BrowserRunnable on the UI thread. That runnable hides the
 * progress views, toggles the empty-state label and calls populateBrowser to rebuild the tab and
 * the carousel items. Clicking an item either opens its bookmark or removes it, and a
 * BOOKMARK_REMOVED action drops the matching page from mPages and reloads.
 */
package com.sollario.timessdk.ui.fragment.reader.contentbrowser

import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.google.android.material.tabs.TabLayout
import com.sollario.configlib.util.TemplateConsts
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.content.ContentOptions
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.images.ImageOptions
import com.sollario.reader_sdk.component.listener.IBrowsable
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.PageBrowserPage
import com.sollario.reader_sdk.component.`object`.content.PageCollection
import com.sollario.reader_sdk.component.`object`.content.BaseReaderPage
import com.sollario.reader_sdk.component.`object`.content.ReaderSection
import com.sollario.reader_sdk.component.`object`.content.template.TemplatePage
import com.sollario.reader_sdk.component.threading.PSThreadManager
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.timessdk.ui.widget.carousel.TemplateCarouselView
import com.sollario.timessdk.ui.adapter.carousel.MyContentBrowserAdapter
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

import java.util.ArrayList
import java.util.Locale

open class MyContentBrowserFragment : TemplatePageBrowserFragment() {

    /**
     * Empty-state label. Its post() queues BrowserRunnable types 1 and 2, so when it is null those
     * visibility changes are never queued.
     */
    private var noneAvailableView: TextView? = null
    /**
     * Set only by FetchContentsFromDbCallback when data is non-null. Pages are matched to it by
     * edition guid to find each item's date and the collection passed to the bookmark manager;
     * until then those lookups give null.
     */
    private var pageCollections : List<PageCollection>? = null

    companion object {

        private const val DEFAULT_INDEX: Int = 0

        /**
         * Rebuilds the browser from the fragment's current mPages in four steps: a single section
         * named from the articles string, carousel styling, a tab refresh, then one carousel item
         * per page. Any throwable is reported through ReaderManager.reportError rather than
         * rethrown.
         */
        private fun populateBrowser(myContentBrowserFragment: MyContentBrowserFragment) {
            try {
                if (!myContentBrowserFragment.usable()) {
                    return
                }

                // A fresh list on every call, so repeated reloads replace the single section
                // instead of adding another one.
                myContentBrowserFragment.mSections = ArrayList()

                val readerSection = ReaderSection()
                readerSection.startPage = 1
                var articles = myContentBrowserFragment.resources.getString(R.string.browser_mycontent_articles)

                val styleSettings = myContentBrowserFragment.style
                if (styleSettings != null) {
                    val toolbar = styleSettings.toolbar
                    if (toolbar != null) {
                        if (toolbar.allCaps) {
                            // Locale.ROOT keeps the uppercasing independent of the device locale.
                            articles = articles.uppercase(Locale.ROOT)
                        }
                    }
                }
                readerSection.name = articles
                myContentBrowserFragment.mSections.add(readerSection)

                (myContentBrowserFragment.mSections as ArrayList<ReaderSection>).trimToSize()

                (myContentBrowserFragment.mImageCarouselView as? TemplateCarouselView)?.setStyle(myContentBrowserFragment.style)
                (myContentBrowserFragment.mImageCarouselView as? TemplateCarouselView)?.setApplyHeadlineResize(myContentBrowserFragment.applyHeadlineResize)
                (myContentBrowserFragment.mImageCarouselView as? TemplateCarouselView)?.setShowPageTitles(true)

                if (myContentBrowserFragment.mSections != null) {
                    // The tabs are rebuilt after mSections is replaced so that they describe the
                    // new single section.
                    myContentBrowserFragment.updateSectionTabs()
                    myContentBrowserFragment.updateTabs(null)
                }

                val pages = myContentBrowserFragment.mPages
                // When mPages or the carousel is null, the carousel keeps its old items and
                // neither BrowserRunnable type 1 nor type 2 is posted.
                if (pages != null && myContentBrowserFragment.mImageCarouselView != null) {
                    val browserPages =
                        ArrayList<PageBrowserPage>(pages.size)
                    // With 3 pages, type 1 is posted and the carousel gets 3 items. With 0 pages,
                    // type 2 is posted and the carousel is given an empty list, which clears any
                    // old items.
                    if (pages.size > 0) {
                        myContentBrowserFragment.noneAvailableView?.post(BrowserRunnable(
                            myContentBrowserFragment,
                            1))
                        for (i in pages.indices) {
                            val templatePage = pages[i]
                            browserPages.add(myContentBrowserFragment.buildPageBrowserPage(templatePage))
                        }
                        browserPages.trimToSize()
                    } else {
                        myContentBrowserFragment.noneAvailableView?.post(BrowserRunnable(
                            myContentBrowserFragment,
                            2))
                    }

                    // The adapter is notified after setItems so that the carousel redraws with the
                    // new list.
                    myContentBrowserFragment.mImageCarouselView.setItems(browserPages)
                    myContentBrowserFragment.mImageCarouselView.adapter?.notifyDataSetChanged()
                }
            } catch (ex: Throwable) {
                ReaderManager.reportError(
                    ContentException(
                        ContentException.Reason.EXCEPTION,
                        myContentBrowserFragment.javaClass.simpleName,
                        ex))
            }
        }
    }

    /**
     * The progress views are looked up here because BrowserRunnable type 0 hides them only when
     * both were found.
     */
    override fun setupViews(view: View?) {
        super.setupViews(view)
        try {
            mImageCarouselView?.adapter = MyContentBrowserAdapter(buildImageOptions())
            this.noneAvailableView = view?.findViewById(R.id.pageBrowser_noneAvailable)
            this.mProgressBar = view?.findViewById(R.id.progress_bar)
            this.mProgressBarText = view?.findViewById(R.id.progress_bar_text)
        } catch (ex: Throwable) {
            ReaderManager.reportError(
                ContentException(ContentException.Reason.EXCEPTION,
                    javaClass.simpleName,
                    ex))
        }
    }

    override fun getLayout(): Int {
        return R.layout.fragment_browser_mycontent
    }

    /**
     * Only queues a type 0 BrowserRunnable on the UI thread. This lets the database callback and
     * handleAction call it without touching views themselves.
     */
    override fun loadContent() {
        // The first call (with the view) fetches the bookmarks and starts hearing their changes.
        if (mPages == null) {
            super.loadContent()
            return
        }
        PSThreadManager.getInstance().submitOnUiThread(
            BrowserRunnable(
                this,
                0))
    }

    /**
     * Does nothing, because the browser has only one section to choose.
     */
    override fun onSectionTabSelected(tab: TabLayout.Tab?) {
    }

    /**
     * Replaces the tab's view with an inflated TextView whose label gives the saved-page count.
     * Any failure while building it is reported and the tab is left as the base class set it.
     */
    override fun updateTab(tab: TabLayout.Tab?) {
        super.updateTab(tab)
        try {
            var label = ""
            val tabCustomView = LayoutInflater.from(this.context).inflate(
                R.layout.item_custom_tab,
                null) as TextView
            val articles = resources.getString(R.string.browser_mycontent_articles)

            // With 3 pages this reads "<articles>: 3 <saved>". When mPages is null, the count is
            // interpolated as the text null.
            label = "$articles: ${this.mPages?.size} ${resources.getString(R.string.browser_mycontent_articles_saved)}"
            val styleSettings = this.style
            if (styleSettings != null) {
                val toolbar = styleSettings.toolbar
                if (toolbar != null) {
                    if (toolbar.allCaps) {
                        label = label.uppercase(Locale.ROOT)
                    }
                }
            }

            tabCustomView.text = label
            tabCustomView.typeface = selectedTabTypeface
            // The title font's colour, when the style gives one (the layout's colour otherwise).
            this.style?.fonts?.get(TemplateConsts.TemplateFonts.FONT_TITLE)?.fontColor?.let {
                tabCustomView.setTextColor(Color.parseColor(it))
            }
            // The title font size is applied only when the style defines one; otherwise the
            // inflated layout's size stays.
            this.style?.fonts?.get(TemplateConsts.TemplateFonts.FONT_TITLE)?.fontSize?.let {
                tabCustomView.textSize = it
            }
            tab?.customView = tabCustomView
        } catch (ex: Throwable) {
            ReaderManager.reportError(
                ContentException(ContentException.Reason.EXCEPTION,
                    javaClass.simpleName,
                    ex))
        }
    }

    /**
     * An index of -1 means the position is read from the view's tag_metaPosition tag. If that tag
     * is not an Int, the index stays -1, the lookup throws, and the catch reports the error.
     */
    override fun onIndexClickedListener(
        view: View?,
        position: Int
    ) {
        try {
            val pages = mPages
            var index = position
            if (usable() && pages != null) {
                if (index == -1) {
                    val tag = view?.getTag(com.sollario.reader_sdk.R.id.tag_metaPosition)
                    if (tag is Int) {
                        index = tag
                    }
                }
                val templatePage = pages[index]
                if (templatePage != null) {
                    handleBookmarkClick(view, templatePage)
                }
            }
        } catch (ex: Exception) {
            ReaderManager.reportError(
                ContentException(ContentException.Reason.EXCEPTION,
                    javaClass.simpleName,
                    ex))
        }
    }

    /**
     * Section selection is not tracked for this browser.
     */
    override fun trackSectionSelected(section: ReaderSection?) {
    }

    override fun buildImageOptions(): ImageOptions {
        val imageOptions = super.buildImageOptions()
        // FIT_CENTER shows each loaded page image whole inside its frame.
        imageOptions.loadedScaleType = ImageView.ScaleType.FIT_CENTER
        return imageOptions
    }

    /**
     * Adds the page's section as meta and, as the date, the name of the collection whose edition
     * guid matches. The date is null when pageCollections is null or no collection matches.
     */
    override fun buildPageBrowserPage(browsable: IBrowsable?): PageBrowserPage {
        val pageBrowserPage = super.buildPageBrowserPage(browsable)
        if (browsable is TemplatePage) {
            pageBrowserPage.meta = browsable.section
            pageBrowserPage.date =
                pageCollections?.firstOrNull { pc -> pc.editionGuid == browsable.editionGuid }
                    ?.name
        }
        return pageBrowserPage
    }

    override fun handleAction(action: Action?): Boolean {
        try {
            // Only a BOOKMARK_REMOVED action that carries a page guid is handled here. Every
            // action still reaches super.handleAction, whose result is returned.
            if (action?.name == Action.ActionName.BOOKMARK_REMOVED && action.params?.containsKey(
                    Action.ActionParam.PAGE_GUID) == true
            ) {
                val pageGuid = action.params[Action.ActionParam.PAGE_GUID]
                if (pageGuid is String && !TextUtils.isEmpty(pageGuid)) {
                    // Only TemplatePage entries can match, because other IBrowsable items map to a
                    // null id.
                    val pageToRemove : IBrowsable? =
                        mPages?.firstOrNull { (it as? TemplatePage)?.id == pageGuid }

                    if (pageToRemove != null) {
                        // The page is removed from the in-memory list and the carousel is rebuilt
                        // without querying the database again.
                        mPages?.remove(pageToRemove)
                        loadContent()
                    }
                }
            }
        } catch (ex: Throwable) {
            ReaderManager.reportError(
                ContentException(ContentException.Reason.EXCEPTION,
                    javaClass.simpleName,
                    ex))
        }
        return super.handleAction(action)
    }

    override fun fetchContents() {
        try {
            val contentOptions = ContentOptions()
            contentOptions.pageType = "template"
            contentOptions.bookmarked = true
            // Template pages that are bookmarked are requested. The result arrives in
            // FetchContentsFromDbCallback, which drives the rest of the load.
            SdkManagerInstance.sdkManager?.readerManager?.contentManager?.getPageListFromDb(
                "",
                contentOptions,
                FetchContentsFromDbCallback(this))
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(ContentException.Reason.EXCEPTION,
                    javaClass.simpleName,
                    e))
        }
    }

    private class FetchContentsFromDbCallback(
        private val parent: MyContentBrowserFragment?) :
        IContentManager.ContentCallback<MutableList<TemplatePage>> {
        override fun onContent(data: MutableList<TemplatePage>?, exception: ContentException?) {
            // Null data skips the regrouping, so pageCollections keeps its previous value while
            // mPages becomes null; BrowserRunnable type 0 then does nothing.
            data?.let {
                val collectionList = ArrayList<PageCollection>()
                PageCollection.organizePagesIntoCollections(it, collectionList)

                parent?.pageCollections = collectionList
            }

            parent?.mPages = data
            // The selection returns to the first item whenever a new list arrives.
            parent?.mStartPage = 0

            parent?.loadContent()
        }
    }

    private fun handleBookmarkClick(view: View?, browsable: IBrowsable) {
        try {
            if (browsable is TemplatePage) {
                // A view without an item-action tag opens the bookmark; otherwise the bookmark is removed
                toggleBookmark(
                    view?.getTag(com.sollario.reader_sdk.R.id.tag_itemAction) == null,
                    browsable)
            } else {
                // Any page that is not a TemplatePage is reported as INVALID_PAGES, and no
                // bookmark action is taken.
                ReaderManager.reportError(
                    ContentException(ContentException.Reason.INVALID_PAGES,
                        javaClass.simpleName))
            }
        } catch (ex: Exception) {
            ReaderManager.reportError(
                ContentException(ContentException.Reason.EXCEPTION,
                    javaClass.simpleName,
                    ex))
        }
    }

    /**
     * When toAdd is true, an OPEN_BOOKMARK action carrying the page and edition guids is sent to
     * the action manager. Otherwise the page's bookmark is changed through the bookmark manager.
     */
    private fun toggleBookmark(toAdd: Boolean, page: IBrowsable) {
        try {
            if (toAdd) {
                val openBookmarkAction =
                    Action(Action.ActionName.OPEN_BOOKMARK, javaClass.simpleName,
                        Action.ActionParam.PAGE_GUID, page.id)
                openBookmarkAction.addParam(Action.ActionParam.EDITION_GUID, page.editionGuid)

                SdkManagerInstance.sdkManager?.readerManager?.actionManager?.notify(openBookmarkAction)
            } else {
                // The collection may be null when no loaded collection shares the page's edition
                // guid; the null is passed on as it is.
                val pageCollection = pageCollections?.firstOrNull { pc -> pc.editionGuid == page.editionGuid }
                if (page is TemplatePage) {
                    SdkManagerInstance.sdkManager?.readerManager?.bookmarkManager
                        ?.toggleBookmark(page,
                            pageCollection,
                            true, null)
                } else {
                    // Pages that are not TemplatePages are removed by id. The edition guid comes
                    // from the matched collection and is null when none matched.
                    SdkManagerInstance.sdkManager?.readerManager?.bookmarkManager
                        ?.removeBookmark(page as? BaseReaderPage, pageCollection, true, null)
                }
            }
        } catch (ex: Exception) {
            ReaderManager.reportError(
                ContentException(ContentException.Reason.EXCEPTION,
                    javaClass.simpleName,
                    ex))
        }
    }

    /**
     * type selects the job: 0 finishes a load and repopulates, 1 shows the carousel and hides the
     * empty label, 2 shows the empty label.
     */
    private class BrowserRunnable(private val parent: MyContentBrowserFragment?,
        private val type: Int) :
        Runnable {
        override fun run() {
            when (type) {
                0 ->
                    if (parent?.usable() == true && parent.mPages != null) {
                        // The progress and empty-state views are updated only when both progress
                        // views exist, but populateBrowser runs either way.
                        if (parent.mProgressBar != null && parent.mProgressBarText != null) {
                            val pageSize = parent.mPages?.size
                            parent.noneAvailableView?.visibility = View.GONE
                            parent.mProgressBar.visibility = View.GONE
                            parent.mProgressBarText.visibility = View.GONE
                            // For example, an empty bookmark list leaves both progress views
                            // hidden and the empty-state label visible.
                            if (pageSize ==
                                0) {
                                parent.noneAvailableView?.visibility = View.VISIBLE
                            }
                        }
                        populateBrowser(parent)
                    }

                1 ->
                    parent?.apply {
                        this.noneAvailableView?.visibility = View.GONE
                        // Shows the carousel only when it is GONE; an INVISIBLE carousel stays
                        // invisible.
                        if (this.mImageCarouselView?.visibility == View.GONE) {
                            this.mImageCarouselView.visibility = View.VISIBLE
                        }
                    }

                2 ->
                    parent?.apply {
                        this.noneAvailableView?.visibility = View.VISIBLE
                    }
            }
        }
    }
}
