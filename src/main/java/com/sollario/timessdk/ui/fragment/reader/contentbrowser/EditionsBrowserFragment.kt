/*
 * Shows a carousel of editions, each TemplateEdition carrying its pullouts as sub-pages, and marks
 * the ones recorded in the "previouslyOpened" shared preferences. setupArguments reads the start
 * page and pullout section, and setupViews styles the container and then runs setupCallback.
 * fetchContents then goes through obtainedPagesFromDB to loadContent, which builds the
 * PageBrowserPage list and hands it to the carousel. buildPreviouslyOpened groups the stored pages
 * into a SparseArray, and loadContent appends opened pullouts to those lists. A tap dispatches a
 * "SelectEdition" action, and onDestroy dispatches a "ToggleEditionsVisibility" action.
 */
package com.sollario.timessdk.ui.fragment.reader.contentbrowser

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import com.google.android.material.tabs.TabLayout
import com.sollario.configlib.model.StyleSettings
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.listener.IBrowsable
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.PageBrowserPage
import com.sollario.reader_sdk.component.`object`.content.template.TemplateEdition
import com.sollario.reader_sdk.component.`object`.content.template.TemplatePullout
import com.sollario.reader_sdk.fragment.pagebrowser.PageBrowserFragment
import com.sollario.reader_sdk.util.PSUtils
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.timessdk.ui.widget.carousel.TemplateCarouselView
import com.sollario.timessdk.ui.widget.carousel.TemplateEditionCarouselView
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.regex.Pattern

open class EditionsBrowserFragment: PageBrowserFragment<IBrowsable>() {

    /**
     * Found in setupViews and given the style background colour there.
     */
    var contentContainer: ViewGroup? = null
    var loadingSpinner: View? = null
    /**
     * Set from the "arg_parent_page" argument and passed to the carousel when it is a
     * TemplateEditionCarouselView.
     */
    var pulloutSection: String? = null

    var styleSettings: StyleSettings? = null
    /**
     * Run at the end of setupViews, after the container, spinner and background are set up.
     */
    var setupCallback: Runnable? = null

    override fun handlePageChanged(position: Int, page: IBrowsable?) {

    }

    /**
     * Does nothing unless both mPages and the carousel exist, and any Throwable is reported
     * through ReaderManager instead of escaping.
     */
    override fun loadContent() {
        try{
            if (mPages != null && mImageCarouselView != null) {
                // Posted to the spinner's own message queue, so it is hidden on the UI thread
                // after pending work.
                loadingSpinner?.post {
                    loadingSpinner?.isVisible  = false
                }
                mImageCarouselView.setUsePageDisplayName(true)
                (mImageCarouselView as? TemplateCarouselView)?.setStyle(styleSettings)


                (mImageCarouselView as? TemplateCarouselView)?.setApplyHeadlineResize(false)
                (mImageCarouselView as? TemplateCarouselView)?.setShowPageTitles(true)

                val numPages: Int = mPages.size

                val browserPages: MutableList<PageBrowserPage> = ArrayList(numPages)
                // Emptied rather than replaced when it already exists, so repeated loads do not
                // keep old sections.
                if (mSections != null) {
                    mSections!!.clear()
                } else {
                    mSections = ArrayList()
                }

                // Built before the loop because the loop appends opened pullouts into the lists
                // stored in it.
                val previouslyOpenedPageIndex = buildPreviouslyOpened()

                val sharedPreferencesOpened = context?.getSharedPreferences("previouslyOpened", Context.MODE_PRIVATE)

                for (i in 0 until numPages) {
                    val page: IBrowsable = mPages[i]

                    val browserPage = PageBrowserPage()
                    browserPage.id = page.id
                    browserPage.date = SdkManagerInstance.sdkManager?.formatDate(page.date)
                    browserPage.name = page.name
                    browserPage.displayName = page.name
                    browserPage.url = page.image
                    browserPage.isEncrypted = page.isEncrypted
                    // The number is the page's position in mPages.
                    browserPage.number = i

                    browserPages.add(browserPage)

                    // Only TemplateEdition pages have pullouts; other pages get no subPages list.
                    val pullouts = pulloutsOf(page)
                    val pulloutSize = pullouts?.size ?: 0
                    if (pulloutSize > 0) {
                        browserPage.subPages = ArrayList()

                        for (j in 0 until pulloutSize) {
                            // Null pullout entries are skipped and get no sub-page.
                            val pullout = pullouts?.get(j) ?: continue
                            val pulloutSubPage = PageBrowserPage()
                            pulloutSubPage.id = pullout.editionGuid
                            // sectionid is kept in meta so onIndexClickedListener can match the
                            // pullout again when it is tapped.
                            pulloutSubPage.meta = pullout.sectionid
                            pulloutSubPage.date = pullout.name
                            pulloutSubPage.name = pullout.name
                            pulloutSubPage.displayName = pullout.name
                            pulloutSubPage.url = pullout.thumbnail
                            pulloutSubPage.isEncrypted = pullout.isEncrypted
                            // For example, the edition at i = 2 with two pullouts gives them
                            // numbers 3 and 4.
                            pulloutSubPage.number = (i + j) + 1

                            browserPage.subPages.add(pulloutSubPage)

                            // The preference key joins the pullout guid and name with
                            // PSUtils.insertSeparator. The pullout is added only when index i
                            // holds a list in previouslyOpenedPageIndex; otherwise the cast yields
                            // null and nothing is added.
                            if(sharedPreferencesOpened?.contains(PSUtils.insertSeparator(pullout.editionGuid, pullout.name)) == true){
                                val previouslyOpenedList:ArrayList<Any?>? = previouslyOpenedPageIndex?.get(i) as? ArrayList<Any?>
                                previouslyOpenedList?.add(pullout)
                            }
                        }

                        browserPage.subPages?.trimToSize()
                    }
                }

                // The start page is set before the items are supplied.
                mImageCarouselView.setCurrentPage(mStartPage)
                mImageCarouselView.setItems(browserPages)

                (mImageCarouselView as? TemplateEditionCarouselView)?.setPreviouslyOpened(previouslyOpenedPageIndex)

                (mImageCarouselView as? TemplateEditionCarouselView)?.setPulloutSection(pulloutSection)

                mRootView.isVisible = true

                // Scrolls without animation, and only when the start page is past
                // defaultStartPage.
                if(mStartPage > defaultStartPage){
                    mImageCarouselView.scrollToSelectedChild(mStartPage, false)
                }
                // checkPageChanged runs one second later, after the items are laid out.
                mImageCarouselView.postDelayed({
                    (mImageCarouselView as? TemplateEditionCarouselView)?.checkPageChanged()
                } , 1000L)
            }
        }catch (e:Throwable){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION,
                javaClass.simpleName, e))
        }
    }

    /**
     * Groups the previously opened pages by edition, keyed by page index.
     */
    fun buildPreviouslyOpened(): SparseArray<Any?>? {
        try{
            if(mPages == null){
                return null
            }
            val sharedPreferencesOpened = context?.getSharedPreferences("previouslyOpened", Context.MODE_PRIVATE)
            if(sharedPreferencesOpened == null){
                return null
            }
            // Its insertion order is the order in which each group name is first seen.
            val groupedByName = LinkedHashMap<String?,  ArrayList<IBrowsable>>()
            // Records the page index where each group is first seen, one entry per group.
            val orderOfInsertion:ArrayList<Int> = ArrayList()

            val openedByIndex = SparseArray<Any?>()

            (0 until mPages.size).forEach { index->
                val item = mPages[index]
                if(sharedPreferencesOpened.contains(item.id)) {
                    // contains() was already checked, so the true default is never used. A stored
                    // true keeps the whole id as the group name; false keeps only the part before
                    // the literal "{|}", which Pattern.quote escapes.
                    val nameToUse: String? = if(sharedPreferencesOpened.getBoolean(item.id, true)){
                        item.id
                    } else {
                        item.id.split(Pattern.quote("{|}").toRegex())[0]
                    }
                    if (!groupedByName.containsKey(nameToUse)) {
                        orderOfInsertion.add(index)
                    }
                    groupedByName[nameToUse] = (groupedByName[nameToUse] ?: ArrayList()).apply { add(item) }
                }
            }

            // The k-th group is stored under the index of its first page. For example, if pages 1
            // and 3 match and both resolve to the same name, one list holding both is stored under
            // key 1.
            var groupIndex = 0
            groupedByName.entries.forEach {
                openedByIndex.put(orderOfInsertion[groupIndex++], it.value)
            }

            return openedByIndex
        }catch (e:Throwable){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION,
                javaClass.simpleName, e))
        }
        return null
    }

    override fun fetchContents() {
        // Uses the pages already held rather than loading any; obtainedPagesFromDB ignores its
        // argument.
        obtainedPagesFromDB(mPages)
    }

    override fun onSectionTabSelected(tab: TabLayout.Tab?) {}
    /**
     * A non-negative index picks the carousel item directly; -1 falls back to the PageBrowserPage
     * stored in the view's tag_itemConfig tag. An out-of-range index throws and is reported by the
     * catch below.
     */
    override fun onIndexClickedListener(view: View?, index: Int) {

        try {
            val items = mImageCarouselView?.items
            if(items.isNullOrEmpty()){
                return
            }
            val selectedItem = if(index > -1){
                items[index]
            } else {
                view?.getTag(com.sollario.reader_sdk.R.id.tag_itemConfig) as? PageBrowserPage
            }
            if(selectedItem == null){
                return
            }
            var selectedPage: TemplatePullout? = null
            // The edition is found by id, and its pullout whose sectionid equals the tapped page's
            // meta becomes selectedPage, which stays null if none matches.
            val edition: IBrowsable? = mPages.find { it.id == selectedItem.id }
            pulloutsOf(edition)?.let { pullouts ->
                for (pullout in pullouts) {
                    if (pullout?.sectionid == selectedItem.meta) {
                        selectedPage = pullout
                        break
                    }
                }
            }
            // The action gets the manager's default params first, then the view name, the edition
            // and the pullout, before it is sent.
            val editionBrowsingEvent: Action = Action(
                Action.ActionName.OPEN_CUSTOM_VIEW, javaClass.simpleName
            )
            SdkManagerInstance.sdkManager?.readerManager?.actionManager?.addDefaultParams(editionBrowsingEvent)
            editionBrowsingEvent.addParam(Action.ActionParam.CUSTOM_VIEW, "SelectEdition")
            editionBrowsingEvent.addParam(Action.ActionParam.CUSTOM_ACTION_NAME, edition)
            editionBrowsingEvent.addParam(Action.ActionParam.PULLOUT, selectedPage)
            ReaderManagerInstance.getInstance().actionManager.notify(editionBrowsingEvent)
        }catch (e: Throwable){
            ReaderManager.reportError(
                ContentException(ContentException.Reason.EXCEPTION,
                    javaClass.simpleName, e)
            )
        }
    }

    override fun getLayout(): Int {
        return R.layout.fragment_browser_editions
    }

    override fun setupViews(view: View?) {
        // Set to GONE before the base setup runs, and sent later as VISIBILITY in onDestroy.
        mVisibility = View.GONE
        super.setupViews(view)
        try {
            contentContainer = view?.findViewById(R.id.pageBrowser_content)

            // A missing or empty colour falls back to Integer.MAX_VALUE. Color.parseColor throws
            // on a malformed string, and the catch below reports it.
            val backgroundColor = styleSettings?.backgroundColour?.takeIf { it.isNotEmpty() }?.let { bgColorValue ->
                Color.parseColor(bgColorValue)
            } ?: Integer.MAX_VALUE
            loadingSpinner = view?.findViewById(R.id.fragment_editions_loadingSpinner)

            ReaderManagerInstance.getInstance().stylingManager.applyBackgroundColor(contentContainer,
                "reader_pagebrowser_bg", backgroundColor)
            // Runs last, once the container, spinner and background are in place.
            setupCallback?.run()
        }catch (e:Throwable){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION,
                javaClass.simpleName, e))
        }
    }

    /**
     * Ignores the list and reloads only when mPages is set.
     */
    override fun obtainedPagesFromDB(list: MutableList<*>?) {
        if(mPages != null) {
            loadContent()
        }
    }

    /**
     * No tab is tied to any page.
     */
    override fun findTabForPage(browsable: IBrowsable?): TabLayout.Tab? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Stops observing actions before the visibility event is sent.
            ReaderManagerInstance.getInstance().actionManager.removeObserver(this)
            val visibilityEvent = Action(
                Action.ActionName.OPEN_CUSTOM_VIEW, javaClass.simpleName)
            SdkManagerInstance.sdkManager?.readerManager?.actionManager?.addDefaultParams(visibilityEvent)
            visibilityEvent.addParam(Action.ActionParam.VISIBILITY, mVisibility)
            visibilityEvent.addParam(Action.ActionParam.EDITION_GUID, mPageCollection.editionGuid)
            visibilityEvent.addParam(Action.ActionParam.CUSTOM_VIEW, "ToggleEditionsVisibility")
            ReaderManagerInstance.getInstance().actionManager.notify(visibilityEvent)
        }catch (e: Exception){
            // The exception is attached with setInternalException instead of through the
            // constructor used elsewhere.
            val re = ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName)
            re.setInternalException(e)
            ReaderManager.reportError(re)
        }
    }

    /**
     * Each value is replaced only when its key is present, so the defaults stay otherwise.
     */
    override fun setupArguments(args: Bundle?) {
        super.setupArguments(args)
        try {

            if(args?.containsKey("arg_pagenum") == true){
                mStartPage = args.getInt("arg_pagenum")
            }

            if(args?.containsKey("arg_parent_page") == true){
                pulloutSection = args.getString("arg_parent_page")
            }
        }catch (e:Throwable){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION,
                javaClass.simpleName, e))
        }
    }

    /** The pullouts shown under an edition (a TemplateEdition's). */
    open fun pulloutsOf(page: IBrowsable?): List<TemplatePullout?>? = (page as? TemplateEdition)?.templatePullouts

    interface EditionBrowserClickHandler

    companion object{
        /**
         * loadContent compares mStartPage against this to decide whether to scroll.
         */
        const val defaultStartPage:Int = 0
    }
}
