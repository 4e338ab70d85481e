/*
 * Hosts a two-tab browser over a TemplateEdition, switching one embedded
 * TemplatePageBrowserFragment between a flat list of section pages and a flat list of article
 * pages. setupViews wires the header buttons. doPostOnCreateView then selects the default tab once
 * edition and readerRef are both set, so callers must assign those fields and the visibility flags
 * before the view is created. selectTab creates the child fragment on first use and afterwards
 * only repopulates it, so one child instance serves both tabs. Exceptions in each step are
 * reported through ReaderManager instead of being thrown.
 */
package com.sollario.timessdk.ui.fragment.reader.contentbrowser

import listeners.PageRunnable
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.listener.IBrowsable
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.ReaderSection
import com.sollario.reader_sdk.component.`object`.content.template.TemplateEdition
import com.sollario.reader_sdk.component.`object`.content.template.TemplatePage
import com.sollario.reader_sdk.fragment.BaseFragment
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.timessdk.ui.fragment.reader.TemplateReader
import com.sollario.timessdk.ui.widget.carousel.TemplateCarouselView
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

open class TemplatePageBrowserContainerFragment: BaseFragment() {

    var edition: TemplateEdition? = null
    var pageNumber = 0
    var defaultTab = 0
    /**
     * When non-null, its reader must be a TemplateReader, because addBrowserFragment casts it.
     * When null, a plain TemplatePageBrowserFragment is built instead.
     */
    var readerRef: PageRunnable? = null

    var initialized = false
    var header: View? = null
    var closeButton:  View? = null
    var titleView:  View? = null
    var pagesButton: TextView? = null
    var articlesButton: TextView? = null

    var pageBrowser:TemplatePageBrowserFragment? = null
    /**
     * -1 means no tab is chosen yet, so the first selectTab call always proceeds past its same-tab
     * check.
     */
    var selectedTab = -1
    var headerVisible = true
    var closeVisible = true
    var titleVisible = true

    companion object {
        const val TAB_PAGES = 0
        const val TAB_ARTICLES = 1
    }

    final override fun getLayout(): Int {
        return R.layout.fragment_template_pagebrowser_container
    }

    final override fun setupViews(rootView: View?) {
        super.setupViews(rootView)
        try {
            header = rootView?.findViewById(R.id.pageBrowser_header)
            closeButton = rootView?.findViewById(R.id.pageBrowser_close)
            pagesButton = rootView?.findViewById(R.id.pageBrowser_pagesBtn)
            articlesButton = rootView?.findViewById(R.id.pageBrowser_articlesBtn)
            titleView = rootView?.findViewById(R.id.pageBrowser_title)
            // Closing finishes the whole hosting activity, not only this fragment.
            closeButton?.setOnClickListener { activity?.finish() }
            pagesButton?.setOnClickListener { selectTab(TAB_PAGES) }
            articlesButton?.setOnClickListener { selectTab(TAB_ARTICLES) }
            // Runs before any tab is chosen, so with selectedTab at -1 no colours are applied
            // here. selectTab restyles the buttons once a tab is picked.
            updateTabStyles()
        } catch (ex: Exception) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, ex))
        }
    }

    final override fun doPostOnCreate(isLoadComplete: Boolean) {
        super.doPostOnCreate(isLoadComplete)
        // Without both an edition and a reader reference, no tab is selected and no child fragment
        // is added, so the container stays empty.
        if(edition != null && readerRef != null) {
            try {
                initialized = true
                selectTab(defaultTab)
                header?.visibility = if (headerVisible) View.VISIBLE else View.GONE
                closeButton?.visibility = if (closeVisible) View.VISIBLE else View.GONE
                titleView?.visibility = if (titleVisible) View.VISIBLE else View.GONE
            } catch (ex: Exception) {
                ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, ex))
            }
        }
    }

    /**
     * Open so subclasses can change the child's setup. addBrowserFragment calls it after the
     * close, title and strip flags are set and before populateFragment, so the edition and style
     * settings are in place before pages are supplied.
     */
    open fun configureFragment(fragment: TemplatePageBrowserFragment) {
        try {
            fragment.setShowDividers(false)
            fragment.setShowTopTitle(false)
            fragment.setEnableSkipBtns(false)
            fragment.setApplyTopMargin(false)
            fragment.setApplyItemDecoration(true)
            fragment.setShowHeader(false)
            fragment.showFooter = false
            (fragment.mImageCarouselView as? TemplateCarouselView)?.setShowPageTitles(false)
            fragment.setShowPageNumbers(false)


            fragment.setPageCollection(edition)
            fragment.applyStyleSettings(SdkManagerInstance.sdkManager?.configModel?.appStyle?.readerSettings?.styleSettings)
        }catch (e: Throwable){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }
    }

    fun addBrowserFragment(tab: Int) {
        val reader = readerRef
        val fragment = if (reader != null) (reader.reader as TemplateReader).createPageBrowserFragment() else TemplatePageBrowserFragment()

        // The child receives the container's own arguments Bundle, or a new one, with the page
        // number and edition guid added. arg_manual_load is set true, and populateFragment later
        // calls loadContent itself.
        fragment.arguments = (arguments ?: Bundle())
        fragment.arguments?.apply {
            this.putBoolean(
                "arg_manual_load",
                true
            )
            this.putInt("arg_pagenum", pageNumber)
            this.putString("arg_edition_id", edition?.editionGuid)
        }

        fragment.setShowClose(false)
        fragment.setShowTopTitle(false)
        fragment.setShowTopStrip(false)
        configureFragment(fragment)
        populateFragment(fragment, tab)

        // Assigned only after populateFragment, so during the first populate pageBrowser is still
        // null and neither start-page branch there changes mStartPage.
        pageBrowser = fragment

        val transaction = childFragmentManager.beginTransaction()
        transaction.add(R.id.pageBrowser_internal_container, fragment)
        transaction.commit()
    }

    fun selectTab(tab: Int) {
        try {
            // Reselecting the active tab returns at once, avoiding a rebuild and reload of the
            // same page list.
            if (selectedTab == tab) return
            selectedTab = tab
            updateTabStyles()

            pageBrowser?.let {
                populateFragment(it, tab)
            } ?: run {
                addBrowserFragment(tab)
            }
        } catch (ex: Exception) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, ex))
        }
    }

    fun populateFragment(fragment: TemplatePageBrowserFragment, tab: Int) {
        // Pages from every section (pages tab) or every article (articles tab) are flattened in
        // order into one list. Null page lists are skipped, and any other tab value leaves the
        // list empty.
        val pages = ArrayList<IBrowsable?>()
        var sections: ArrayList<ReaderSection>? = null

        when(tab){
            TAB_PAGES-> edition?.sectionPages?.let {
                for(section in it) {
                    section.pages?.let {
                        pages.addAll(it.filterIsInstance<IBrowsable?>())
                    }
                }
            }

            TAB_ARTICLES-> edition?.articles?.let {
                for(article in it) {
                    article.pages?.let {
                        pages.addAll(it.filterIsInstance<IBrowsable?>())
                    }
                }
            }
        }

        fragment.setPages(pages)

        // Each template section is placed at the first page whose section matches its name,
        // ignoring case, and sections with no page are dropped. Example: pages in sections News,
        // News, Sport give News startPage 1 and Sport startPage 3. An empty page list leaves the
        // fragment's earlier sections untouched.
        edition?.templateSections?.let {
            if(pages.isNotEmpty()) {
                val tempSections = ArrayList<ReaderSection>()
                var startingIndex = -1
                for (section in it) {
                    startingIndex = pages.indexOfFirst {
                        if (it is TemplatePage && it.section.equals(section.name, true)) true else false
                    }
                    if (startingIndex > -1) {
                        val newSection = ReaderSection()
                        newSection.id = section.id
                        newSection.name = section.name
                        newSection.target = section.name
                        // Start pages are 1-based
                        newSection.startPage = startingIndex + 1
                        tempSections.add(newSection)
                    }
                }
                tempSections.trimToSize()
                fragment.setSections(tempSections)
            }
        }

        fragment.loadContent()

        // On a non-default tab, the start page comes from the section whose name equals the
        // current tab's text, ignoring case. On the default tab, it returns to pageNumber. Both
        // branches need an existing pageBrowser and run after loadContent has been called.
        if(defaultTab != tab) {
            pageBrowser?.getCurrentTab()?.let { currentTab ->
                val tabText = currentTab.text.toString()
                fragment.sections?.let {
                    sections = ArrayList(it.filter {
                        it.name.equals(tabText, true)
                    })
                }
                sections?.firstOrNull()?.let {
                    fragment.mStartPage = it.startPage
                }
            }
        }else{
            pageBrowser?.let {
                fragment.mStartPage = pageNumber
            }
        }
    }

    fun updateTabStyles() {
        try {
            // Dark mode counts as off when no SDK manager or reader manager is available.
            val isDarkMode = SdkManagerInstance.sdkManager?.readerManager?.isDarkMode() ?: false
            val stylingManager = SdkManagerInstance.sdkManager?.readerManager?.stylingManager
            // The selected button gets the brand background, or the primary text colour in dark
            // mode, with the dark text colour. The other button gets the secondary background with
            // primary text. Any other selectedTab value, including -1, leaves both buttons as they
            // are.
            when(selectedTab){
                TAB_PAGES->{
                    if (!isDarkMode) {
                        stylingManager?.applyBackgroundColor(pagesButton, "brand")
                    } else {
                        stylingManager?.applyBackgroundColor(pagesButton, "reader_text_primary")
                    }
                    stylingManager?.applyTextColor(pagesButton, "reader_text_primary_dark")
                    stylingManager?.applyBackgroundColor(articlesButton, "reader_secondary")
                    stylingManager?.applyTextColor(articlesButton, "reader_text_primary")
                }
                TAB_ARTICLES-> {
                    stylingManager?.applyBackgroundColor(pagesButton, "reader_secondary")
                    stylingManager?.applyTextColor(pagesButton, "reader_text_primary")

                    if (!isDarkMode) {
                        stylingManager?.applyBackgroundColor(articlesButton, "brand")
                    } else {
                        stylingManager?.applyBackgroundColor(articlesButton, "reader_text_primary")
                    }
                    stylingManager?.applyTextColor(articlesButton, "reader_text_primary_dark")
                }
            }
        } catch (ex: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, ex))
        }
    }
}
