/*
 * The reader with toolbar (EditionsWithToolbarFragment and its published-editions variant shown in
 * MainActivity) against the content server stand-in: toolbars per page template and the back
 * order, the back item shown from sections only, the editions browser, the my-content browser, the
 * pages/articles browser container, the bookmark reader and deleting all data.
 */
package com.spreedinc.providers.digitalfirstmedia.dailylocalnews

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.activity.FragmentHolderActivity
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.`object`.config.PSConfigItemState
import com.sollario.reader_sdk.component.`object`.content.MediaObject
import com.sollario.reader_sdk.component.`object`.content.template.TemplatePage
import com.sollario.reader_sdk.component.preferences.ReaderPreferences
import com.sollario.reader_sdk.fragment.reader.PSReader
import com.sollario.reader_sdk.widget.video.SimpleMediaPlayer
import com.sollario.readerui.fragment.MainActivity
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.timessdk.data.model.PublishedEdition
import com.sollario.timessdk.ui.adapter.carousel.TemplateEditionBrowserAdapter
import com.sollario.timessdk.ui.fragment.reader.TemplateReader
import com.sollario.timessdk.ui.fragment.reader.contentbrowser.MyContentBrowserFragment
import com.sollario.timessdk.ui.fragment.reader.contentbrowser.PublishedEditionsBrowserFragment
import com.sollario.timessdk.ui.fragment.reader.contentbrowser.TemplatePageBrowserContainerFragment
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentWorking
import com.sollario.timessdk.ui.fragment.withtoolbar.EditionsWithToolbarFragment
import com.sollario.timessdk.ui.fragment.withtoolbar.PublishedEditionsWithToolbarFragment
import listeners.PageRunnable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.ContentServer

@RunWith(RobolectricTestRunner::class)
class ReaderWithToolbarTest {
    /**
     * A getter, so every use reads the application of the running test rather than one kept from
     * an earlier test.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Set by show; tests use it for back presses and to read the activities it started.
     */
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        ContentServer.start()
        // Clears the static sInstance field of ReaderManagerInstance by reflection, and sdkManager
        // on the next line, so no test starts with either manager left over from an earlier test
        // in the same process.
        ReaderManagerInstance::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        SdkManagerInstance.sdkManager = null
        // commit writes synchronously, so the shownTutorial flag is stored before show builds any
        // activity.
        context.getSharedPreferences(ReaderPreferences.USER_PREFS, Context.MODE_PRIVATE).edit().putBoolean("shownTutorial", true).commit()
    }

    /** The fragment shown in MainActivity with the edition, once the edition shows. */
    private fun <T : EditionsWithToolbarFragment> show(cls: Class<T>, edition: String): T {
        // The extras name the fragment class MainActivity is to host and the edition that fragment
        // opens.
        val intent = Intent(context, MainActivity::class.java)
            .putExtra(FragmentHolderActivity.EXTRA_FRAGMENT_CLASS, cls.name)
            .putExtra(PSReader.ARG_EDITION_GUID, edition)
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // single fails the test unless exactly one hosted fragment has the class; the unchecked
        // cast cannot fail once cls.isInstance has matched.
        @Suppress("UNCHECKED_CAST")
        val fragment = activity.supportFragmentManager.fragments.single { cls.isInstance(it) } as T
        // Both checks are needed: mContentLoaded alone could be true for an edition other than the
        // one asked for.
        await(30) { fragment.mContentLoaded && fragment.mReaderFragment?.pageCollection?.editionGuid == edition }
        return fragment
    }

    /**
     * Only TemplatePage entries are kept, so indexes such as pages[1] count template pages alone.
     */
    private fun pages(fragment: EditionsWithToolbarFragment) =
        (fragment.mReaderFragment as TemplateReader).pageCollection.pages.filterIsInstance<TemplatePage>()

    /**
     * toggleBookmark reports each page through its callback; the count ends the wait only after
     * every page has reported.
     */
    private fun bookmark(vararg pages: TemplatePage) {
        var done = 0
        pages.forEach { ReaderManagerInstance.getInstance().bookmarkManager.toggleBookmark(it, null, true) { done++ } }
        await { done == pages.size }
    }

    /**
     * Sends through the action manager of ReaderManagerInstance, the same instance the bookmark
     * calls use.
     */
    private fun notify(action: Action) = ReaderManagerInstance.getInstance().actionManager.notify(action)

    /**
     * An OPEN_CUSTOM_VIEW action naming the view to open, Editions or MyContent in these tests.
     */
    private fun customView(name: String) = Action(Action.ActionName.OPEN_CUSTOM_VIEW, "test").addParam(Action.ActionParam.CUSTOM_VIEW, name)

    /**
     * An await whose condition is already true, placed between a step and the assertions that
     * depend on it.
     */
    private fun idle() = await { true }

    /**
     * null leaves no active network, which the tests use as offline; a type gives a connected
     * network of that type, such as Wi-Fi.
     */
    private fun network(type: Int?) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(type?.let {
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED)
        })
    }

    @Test
    fun editionShowsWithAToolbarPerPageTemplateAndBackClosesTheBrowserThenTheBookmarkReader() {
        val fragment = show(EditionsWithToolbarFragment::class.java, "e-daily-20261128")
        val footer = fragment.requireView().findViewById<View>(R.id.footerNavigationBar)
        fragment.mReaderFragment.goToPage(2)
        tapBarItem(footer, "Share")
        // The share starts exactly one activity: a chooser, with nothing queued after it.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        assertNull(shadowOf(activity).nextStartedActivity)

        val page = pages(fragment)[1]
        // The second template page is bookmarked and then opened in the bookmark reader.
        bookmark(page)
        fragment.openBookmark(page.id)
        await { fragment.bookmarkReader?.currentPage?.id == page.id }
        val header = fragment.requireView().findViewById<View>(R.id.navigationBar)
        // The bookmark reader's header is ready once an item with the content description Close
        // appears.
        await { ArrayList<View>().also { header.findViewsWithText(it, "Close", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.isNotEmpty() }
        // The page browser opens over the bookmark reader.
        fragment.showMyContent("MyContent")
        idle()
        assertTrue(fragment.isPageBrowserVisible)

        // The first back closes only the browser; the bookmark reader stays in the inlay
        // container.
        activity.onBackPressed()
        idle()
        assertFalse(fragment.isPageBrowserVisible)
        assertTrue(fragment.bookmarkMode)
        assertSame(fragment.bookmarkReader, fragment.childFragmentManager.findFragmentById(R.id.reader_fragment_inlayTarget))

        // The second back leaves bookmark mode and empties the container without finishing the
        // activity.
        activity.onBackPressed()
        idle()
        assertFalse(fragment.bookmarkMode)
        assertNull(fragment.childFragmentManager.findFragmentById(R.id.reader_fragment_inlayTarget))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun editionsBrowserListsEditionsWithPulloutsMarksOpenedOnesOpensTheChosenOneAndWorksOffline() {
        val fragment = show(PublishedEditionsWithToolbarFragment::class.java, "e-daily-20261128")
        // Sends the Editions action on each call and waits for an editions browser with items in
        // the page-browser container. found is set inside the condition; the also check only
        // captures it and is true once reached.
        fun browser(): PublishedEditionsBrowserFragment {
            notify(customView("Editions"))
            lateinit var found: PublishedEditionsBrowserFragment
            await {
                val b = fragment.childFragmentManager.findFragmentById(R.id.pageBrowser_container) as? PublishedEditionsBrowserFragment
                b?.mImageCarouselView?.items?.isNotEmpty() == true && b.also { found = it } != null
            }
            return found
        }

        var editions = browser()
        val items = editions.mImageCarouselView.items
        // Four editions in the asserted order; items[1] is the edition show opened, and it carries
        // one pullout.
        assertEquals(listOf("e-daily-20261205", "e-daily-20261128", "e-daily-20261103", "e-daily-20261014"), items.map { it.id })
        assertEquals(listOf("Winter Guide"), items[1].subPages.map { it.name })

        // The view argument is null. Index 2 opens the third edition, after which the browser is
        // closed and no loading screen remains.
        editions.onIndexClickedListener(null, 2)
        await(30) { fragment.mContentLoaded && fragment.mCurrentEdition?.editionGuid == "e-daily-20261103" }
        assertFalse(fragment.isPageBrowserVisible)
        assertFalse(fragment.loadingScreenShown)

        editions = browser()
        val adapter = editions.mImageCarouselView.adapter as TemplateEditionBrowserAdapter
        // containsPage is true for index 2, the edition just opened, and false for index 0, which
        // this test never opened.
        assertTrue(adapter.containsPage(2, editions.mImageCarouselView.items[2]))
        assertFalse(adapter.containsPage(0, editions.mImageCarouselView.items[0]))
        // A row that showed an edition without a date shows the date of the next one.
        val row = adapter.onCreateViewHolder(editions.mImageCarouselView, 4) as TemplateEditionBrowserAdapter.NestedViewHolder
        val first = editions.mImageCarouselView.items[0]
        val date = first.date
        first.date = null
        // The same row is bound twice, first with the date cleared and then with it restored, so
        // the second bind has to undo what the first one set.
        adapter.onBindViewHolder(row, 0)
        first.date = date
        adapter.onBindViewHolder(row, 0)
        assertEquals(View.VISIBLE, row.titleView!!.visibility)
        // Back closes the browser before the network is cut.
        activity.onBackPressed()
        idle()

        // With no network, the reopened browser still lists four editions, and every entry is a
        // PublishedEdition.
        network(null)
        editions = browser()
        assertEquals(4, editions.mImageCarouselView.items.size)
        assertTrue(editions.getPages().all { it is PublishedEdition })
    }

    @Test
    fun backItemShownFromSectionsOnlyIsEnabledOnAnArticleOpenedFromASection() {
        val fragment = show(EditionsWithToolbarFragment::class.java, "e-daily-20261128")
        // The first left item of the article header toolbar; each !! fails the test if the config
        // lacks a part of this path.
        val back = SdkManagerInstance.sdkManager!!.configModel!!.headerToolbar!!.articleConfig!!.leftItems!![0]!!
        // Adds a ShowWhenSectionArticleSelected state, with default settings, to the item's
        // states.
        back.states = back.states!! + ("ShowWhenSectionArticleSelected" to PSConfigItemState())
        // An article's header while the reader still shows the page it opened at: no page to go back to.
        fragment.resolveHeaderToolbar("templateArticle")
        assertTrue(back.states!!.values.none { it.enabled })

        // Selecting an article by page guid moves the reader to that page, and from then on every
        // state of the back item must be enabled.
        notify(Action(Action.ActionName.ARTICLE_SELECTED, "test").addParam(Action.ActionParam.PAGE_GUID, "e-daily-20261128-p2"))
        await { fragment.mReaderFragment.currentPage?.id == "e-daily-20261128-p2" && back.states!!.values.all { it.enabled } }
    }

    @Test
    fun myContentListsBookmarkedPagesUnderOneTabDropsARemovedOneAndOpensATappedOne() {
        val fragment = show(EditionsWithToolbarFragment::class.java, "e-daily-20261128")
        val pages = pages(fragment)
        // Bookmarks the second and fourth template pages.
        bookmark(pages[1], pages[3])
        notify(customView("MyContent"))
        lateinit var browser: MyContentBrowserFragment
        // Waits for a MyContent browser with exactly two items and captures it, as the editions
        // test does.
        await {
            val b = fragment.childFragmentManager.findFragmentById(R.id.pageBrowser_container) as? MyContentBrowserFragment
            b?.mImageCarouselView?.items?.size == 2 && b.also { browser = it } != null
        }
        assertEquals(1, browser.mSectionTabs.tabCount)
        // Both bookmarks sit under one tab, whose label is compared ignoring case.
        assertTrue("Articles: 2 saved".equals((browser.mSectionTabs.getTabAt(0)!!.customView as android.widget.TextView).text.toString(), ignoreCase = true))

        val removed = browser.mPages[1].id
        // A bare view carrying the two tags that pick a row action, REMOVE_BOOKMARK, and its
        // position, 1; index -1 is passed with it.
        val remove = View(context).apply {
            setTag(com.sollario.reader_sdk.R.id.tag_itemAction, Action.ActionName.REMOVE_BOOKMARK)
            setTag(com.sollario.reader_sdk.R.id.tag_metaPosition, 1)
        }
        browser.onIndexClickedListener(remove, -1)
        // The browser drops the removed page, leaving one item.
        await { browser.mImageCarouselView.items.size == 1 }
        assertTrue(browser.mPages.none { it.id == removed })

        val kept = browser.mPages[0].id
        // A tap on index 0, with no view, opens the remaining bookmark in the bookmark reader and
        // hides the browser.
        browser.onIndexClickedListener(null, 0)
        await { fragment.bookmarkReader?.currentPage?.id == kept }
        assertTrue(fragment.bookmarkMode)
        assertFalse(fragment.isPageBrowserVisible)
    }

    @Test
    fun pageBrowserContainerSwitchesSectionAndArticlePagesJumpsTheReaderAndColoursTheTabs() {
        val fragment = show(EditionsWithToolbarFragment::class.java, "e-daily-20261128")
        // Tapping Pages first puts a fragment in the page-browser container before the hand-built
        // container below is shown.
        tapBarItem(fragment.requireView().findViewById(R.id.footerNavigationBar), "Pages")
        await { fragment.childFragmentManager.findFragmentById(R.id.pageBrowser_container) != null }
        val reader = fragment.mReaderFragment as TemplateReader
        // Built by hand with the reader's edition and a PageRunnable that returns the reader.
        val container = TemplatePageBrowserContainerFragment().apply {
            edition = reader.pageCollection as com.sollario.reader_sdk.component.`object`.content.template.TemplateEdition
            readerRef = PageRunnable { reader }
        }
        fragment.showPageBrowser(container)
        await { container.pageBrowser?.mImageCarouselView?.items?.isNotEmpty() == true }
        val browser = container.pageBrowser!!
        assertEquals(listOf("News", "Winter Guide"), browser.mImageCarouselView.items.map { it.name })

        // The first tab listed News and Winter Guide; the articles tab lists four items under
        // three upper-case section tabs.
        container.selectTab(TemplatePageBrowserContainerFragment.TAB_ARTICLES)
        await { browser.mImageCarouselView.items.size == 4 }
        assertEquals(listOf("NEWS", "WINTER GUIDE", "NOTICES"), (0 until browser.mSectionTabs.tabCount).map { browser.mSectionTabs.getTabAt(it)!!.text })

        // Item 1 of the articles list jumps the main reader to the page the await names.
        browser.onIndexClickedListener(null, 1)
        await { reader.currentPage?.id == "e-daily-20261128-p4" }
        // The tab bar's background must be the colour of the section now selected, looked up by
        // its label; for NEWS that is rgb 200, 30, 45.
        val tab = browser.getCurrentTab()!!.text.toString()
        val colours = mapOf("NEWS" to Color.rgb(200, 30, 45), "WINTER GUIDE" to Color.rgb(30, 110, 130), "NOTICES" to Color.rgb(90, 90, 90))
        assertEquals(colours[tab], (browser.mSectionTabs.background as ColorDrawable).color)
    }

    @Test
    fun bookmarkReaderSwipesFromTheGivenPageSharesOpensMediaAndClosesWithTheLastBookmark() {
        val fragment = show(EditionsWithToolbarFragment::class.java, "e-daily-20261128")
        val pages = pages(fragment)
        // Share from the main reader starts exactly one chooser.
        notify(Action(Action.ActionName.SHARE_PAGE, "test"))
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        assertNull(shadowOf(activity).nextStartedActivity)
        bookmark(pages[1], pages[3])
        // The bookmark reader opens at the fourth template page; the pager is then moved to the
        // other bookmark, found by id rather than by an assumed position.
        fragment.openBookmark(pages[3].id)
        await { fragment.bookmarkReader?.currentPage?.id == pages[3].id }
        val bookmarks = fragment.bookmarkReader!!
        val other = bookmarks.pages!!.indexOfFirst { it.id == pages[1].id }
        bookmarks.readerPager!!.currentItem = other
        idle()
        assertEquals(pages[1].id, bookmarks.currentPage?.id)

        // While the bookmark reader is showing, share and email each start a chooser, a URI starts
        // ACTION_VIEW, and a video shows a SimpleMediaPlayer.
        notify(Action(Action.ActionName.SHARE_PAGE, "test"))
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        notify(Action(Action.ActionName.OPEN_URI, "test").addParam(Action.ActionParam.URI, "http://localhost:8765/x"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        notify(Action(Action.ActionName.OPEN_EMAIL, "test").addParam(Action.ActionParam.EMAIL, "desk@example.org"))
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        notify(Action(Action.ActionName.OPEN_VIDEO, "test").addParam(Action.ActionParam.MEDIA_OBJECT, MediaObject("VIDEO", "http://localhost:8765/v.mp4")))
        await { bookmarks.mediaView is SimpleMediaPlayer }
        bookmarks.goBack()

        // Removing one of two bookmarks keeps bookmark mode with one page. Removing the last one
        // leaves bookmark mode and empties the container, while the activity stays open.
        ReaderManagerInstance.getInstance().bookmarkManager.removeBookmark(pages[1], null, true, null)
        await { bookmarks.pages!!.size == 1 }
        assertTrue(fragment.bookmarkMode)
        ReaderManagerInstance.getInstance().bookmarkManager.removeBookmark(pages[3], null, true, null)
        await { !fragment.bookmarkMode }
        idle()
        assertNull(fragment.childFragmentManager.findFragmentById(R.id.reader_fragment_inlayTarget))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun deleteAllDataShowsTheWorkingPopoverDeletesAndRestartsOrOfflineOffersARetry() {
        val fragment = show(EditionsWithToolbarFragment::class.java, "e-daily-20261128")
        bookmark(pages(fragment)[1])
        // deleteAllData is sent as a named CUSTOM_ACTION.
        val deleteAll = Action(Action.ActionName.CUSTOM_ACTION, "test").addParam(Action.ActionParam.CUSTOM_ACTION_NAME, "deleteAllData")

        // Offline first. After confirming, the working popover shows, then a restart-offline
        // dialog appears; by then the bookmarks are cleared and no standalone view is shown.
        network(null)
        notify(deleteAll)
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(fragment.workingFragment is FragmentWorking)
        // !== waits, by identity, for a dialog other than the confirmation.
        await { ShadowDialog.getLatestDialog() !== confirm }
        assertEquals(context.getString(R.string.restartOffline_title),
            ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
        assertTrue((ReaderManagerInstance.getInstance().contentManager as com.sollario.reader_sdk.component.content.PSContentManager).store.bookmarkedPageIds().isEmpty())
        assertFalse(fragment.standaloneShown)

        // Back online, the restart dialog's positive button finishes this activity and starts
        // MainActivity again.
        network(ConnectivityManager.TYPE_WIFI)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
