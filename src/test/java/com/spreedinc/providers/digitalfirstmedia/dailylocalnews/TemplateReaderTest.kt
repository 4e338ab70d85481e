/*
 * The template reader against the content server stand-in: a template edition opens at the
 * requested page with the config's bars for each page's template; a published edition downloads
 * behind one loading screen and is refused offline and, when Wi-Fi only, on mobile data; the
 * bookmarked pages open at a page and back closes the open browser first; a page found by its id
 * opens the spread holding it in landscape; sharing and bookmarking the page shown; an item that
 * needs a sign-in; a page whose stored content is gone shows the error card.
 */
package com.spreedinc.providers.digitalfirstmedia.dailylocalnews

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.widget.TextView
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.action.IActionListener
import com.sollario.reader_sdk.component.content.ContentOptions
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.content.PSContentManager
import com.sollario.reader_sdk.component.navigation.PSNavigationBarView
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.reader_sdk.component.`object`.content.template.TemplateEdition
import com.sollario.reader_sdk.component.`object`.content.template.TemplatePage
import com.sollario.reader_sdk.component.preferences.ReaderPreferences
import com.sollario.reader_sdk.fragment.reader.PSReader
import com.sollario.timessdk.sdk.SdkManager
import com.sollario.timessdk.ui.activity.BookmarkedEditionReaderActivity
import com.sollario.timessdk.ui.activity.PublishedEditionReaderActivity
import com.sollario.timessdk.ui.activity.TemplateReaderActivity
import com.sollario.timessdk.ui.fragment.reader.TemplateReader
import com.sollario.timessdk.ui.fragment.reader.content.TemplatePageFragment
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentErrorMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.ContentServer

@RunWith(RobolectricTestRunner::class)
class TemplateReaderTest {
    private lateinit var manager: ReaderManager
    private lateinit var sdk: SdkManager
    /**
     * A getter, so each use fetches the application of the test now running.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The content server runs before the SDK is started, in every test.
        ContentServer.start()
        sdk = startSdk()
        manager = sdk.readerManager!!
    }

    /**
     * Opens a reader activity on an edition. The guid may be null, since the bookmarked reader
     * needs none; pageNum travels inside ContentOptions; and the currentpageid extra is added only
     * when given.
     */
    private fun <T : TemplateReaderActivity> open(cls: Class<T>, guid: String?, pageNum: Int = 0, extra: String? = null): T {
        val intent = Intent(app, cls).putExtra(PSReader.ARG_EDITION_GUID, guid)
            .putExtra(PSReader.ARG_CONTENT_OPTIONS, ContentOptions().apply { this.pageNum = pageNum })
        if (extra != null) intent.putExtra("currentpageid", extra)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun readerOf(activity: TemplateReaderActivity): TemplateReader {
        // Waits until the activity holds a TemplateReader that has chosen a page, so callers never
        // see a reader still loading.
        await { (activity.reader as? TemplateReader)?.currentPage != null }
        return activity.reader as TemplateReader
    }

    /**
     * Returns the config object the bar shows; tests compare it by identity, with assertSame,
     * against the SDK's config model.
     */
    private fun bar(activity: TemplateReaderActivity, id: Int) = activity.findViewById<PSNavigationBarView>(id).navBarConfig

    private fun notify(action: Action) = manager.actionManager.notify(action)

    private fun popoverError(activity: TemplateReaderActivity): String? {
        // The error popover may appear after a delay, so this waits for it. The message comes from
        // its arg_error argument, or is null if it has no arguments.
        await { activity.supportFragmentManager.findFragmentById(R.id.popoverContainer) is FragmentErrorMessage }
        return activity.supportFragmentManager.findFragmentById(R.id.popoverContainer)!!.arguments?.getString("arg_error")
    }

    @Test
    fun templateEditionOpensAtTheRequestedPageWithTheBarsOfEachPagesTemplate() {
        // pageNum 3 is expected to open the page whose id ends in p3, while the error-card test
        // below reaches that same page at pager index 2.
        val activity = open(TemplateReaderActivity::class.java, "e-daily-20261014", pageNum = 3)
        val reader = readerOf(activity)
        val edition = reader.pageCollection as TemplateEdition
        assertEquals(listOf("News", "Business", "Notices"), edition.templateSections.map { it.name })
        assertNotNull(edition.templatePullouts)
        assertEquals("e-daily-20261014-p3", reader.currentPage.id)
        val config = sdk.configModel!!
        // Page 3 is expected to use the article bars and index 0 below the section bars, so each
        // page switches the header and footer configs.
        assertSame(config.headerToolbar!!.articleConfig, bar(activity, R.id.navigationBar))
        assertSame(config.footerToolbar!!.articleConfig, bar(activity, R.id.footerNavigationBar))

        reader.goToIndex(0)
        // The bars change after the page change settles, so this waits instead of asserting at
        // once.
        await { bar(activity, R.id.navigationBar) === config.headerToolbar!!.sectionConfig }
        assertSame(config.footerToolbar!!.sectionConfig, bar(activity, R.id.footerNavigationBar))
        // Tapping Pages in the footer must put a fragment in the page-browser container.
        tapBarItem(activity.findViewById(R.id.footerNavigationBar), "Pages")
        await { activity.supportFragmentManager.findFragmentById(R.id.pageBrowser_container) != null }
    }

    @Test
    fun publishedEditionDownloadsBehindOneLoadingScreenAndIsRefusedOfflineAndOnMobileDataWhenWifiOnly() {
        fetchPublishedEditions(sdk)

        val shown = mutableListOf<Any?>()
        // Records the CUSTOM_VIEW parameter of every SHOWN_VIEW action, so the count below sees
        // each loading screen shown.
        manager.actionManager.addObserver(object : IActionListener {
            override fun handleAction(action: Action?): Boolean {
                if (action?.name == Action.ActionName.SHOWN_VIEW) shown.add(action.getParam(Action.ActionParam.CUSTOM_VIEW))
                return false
            }
        })
        val activity = open(PublishedEditionReaderActivity::class.java, "e-daily-20261103")
        val reader = readerOf(activity)
        // Exactly one loading screen for the whole download.
        assertEquals(1, shown.count { it == "PublishedEditionLoadingScreen" })
        await { !activity.loadingScreenShown }
        assertEquals("e-daily-20261103", reader.pageCollection.editionGuid)
        assertTrue((reader.pageCollection as TemplateEdition).isDownloaded)

        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network means no connection to the code that asks for it.
        shadowOf(cm).setActiveNetworkInfo(null)
        // A different edition is opened here, and the reader must refuse it with the offline
        // message.
        val offline = open(PublishedEditionReaderActivity::class.java, "e-daily-20261128")
        assertEquals(app.getString(R.string.error_opening_offline), popoverError(offline))

        // A connected mobile network, with the Wi-Fi-only preference committed synchronously
        // before the next open so the reader sees it.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        ReaderPreferences.getUserPrefs().edit().putBoolean(ReaderPreferences.KEY_DOWNLOAD_WIFI_ONLY, true).commit()
        val mobile = open(PublishedEditionReaderActivity::class.java, "e-daily-20261128")
        assertEquals(app.getString(R.string.error_opening_wifiOnly), popoverError(mobile))
        // When refused, the loading screen is never shown.
        assertFalse(mobile.loadingScreenShown)
    }

    @Test
    fun bookmarkedPagesOpenAtThePageAndBackClosesTheBrowserFirst() {
        val reader = readerOf(open(TemplateReaderActivity::class.java, "e-daily-20261014"))
        var stored = 0
        for (index in 1..2) {
            // Bookmarks the pages at indexes 1 and 2. stored counts the callbacks, so the wait
            // below ends once both are stored.
            manager.bookmarkManager.toggleBookmark(reader.pageGroups[index].page, reader.pageCollection, true) { stored++ }
        }
        await { stored == 2 }

        // No guid is given: the bookmark reader opens on the page the currentpageid extra names.
        val activity = open(BookmarkedEditionReaderActivity::class.java, null, extra = "e-daily-20261014-p2")
        await { activity.bookmarkReader?.currentPage?.id == "e-daily-20261014-p2" }
        // The header text is looked up in the view tree, since it can change after the page does.
        fun awaitHeader(text: String) = await {
            val header = ArrayList<android.view.View>()
            activity.findViewById<android.view.View>(R.id.navigationBar).findViewsWithText(header, text, android.view.View.FIND_VIEWS_WITH_TEXT)
            header.isNotEmpty()
        }
        awaitHeader("My content | News")
        val bookmarks = activity.bookmarkReader!!
        // Moving the pager to p3 must swap the header from the News section to Business and show
        // the bookmarks footer.
        bookmarks.readerPager!!.currentItem = bookmarks.pages!!.indexOfFirst { it.id == "e-daily-20261014-p3" }
        awaitHeader("My content | Business")
        assertSame(sdk.configModel!!.footerToolbar!!.bookmarksConfig, bar(activity, R.id.footerNavigationBar))
        assertEquals(android.view.View.VISIBLE, activity.findViewById<android.view.View>(R.id.footerNavigationBar).visibility)
        activity.openMyContent("PageBrowser")
        await { activity.isPageBrowserVisible }
        // The first back closes only the page browser and leaves the activity running; the second
        // finishes it.
        activity.onBackPressed()
        await { !activity.isPageBrowserVisible }
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    @Config(qualifiers = "land")
    fun aPageFoundByItsIdOpensTheSpreadHoldingItInLandscape() {
        val reader = readerOf(open(TemplateReaderActivity::class.java, "e-daily-20261128"))
        assertTrue(reader.pageGroups[1].isDualPage)
        // Selecting page p3 by its guid must move the pager from group 0 to group 1, the spread
        // holding p3.
        notify(Action(Action.ActionName.ARTICLE_SELECTED, "test").addParam(Action.ActionParam.PAGE_GUID, "e-daily-20261128-p3"))
        await { reader.mViewPager.currentItem != 0 }
        assertEquals(1, reader.mViewPager.currentItem)
    }

    @Test
    fun thePageShownIsSharedAndBookmarked() {
        val activity = open(TemplateReaderActivity::class.java, "e-daily-20261014", pageNum = 2)
        val reader = readerOf(activity)
        // Sharing is tried only once the page's articles are loaded, since the subject sent comes
        // from them.
        await { (reader.currentPage as TemplatePage).fullArticles != null }

        tapBarItem(activity.findViewById(R.id.footerNavigationBar), "Share")
        // The chooser carries the shared intent in EXTRA_INTENT, as Intent.createChooser builds
        // it; no second activity may follow.
        val chooser = shadowOf(activity).nextStartedActivity
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Harbour wall repairs begin after autumn storm", sent.getStringExtra(Intent.EXTRA_SUBJECT))
        assertNull(shadowOf(activity).nextStartedActivity)

        // ADD_BOOKMARK has no page parameter and must bookmark the page now shown.
        notify(Action(Action.ActionName.ADD_BOOKMARK, "test"))
        await { reader.currentPage.isBookmarked }
    }

    @Test
    fun anItemNeedingSignInShowsTheMessageAndDoesNotOpen() {
        val activity = open(TemplateReaderActivity::class.java, "e-daily-20261014")
        readerOf(activity)
        // A web view whose VALUE names the item; the reader must show a sign-in message naming it
        // instead of starting anything.
        notify(Action(Action.ActionName.OPEN_CUSTOM_VIEW, "test")
            .addParam(Action.ActionParam.CUSTOM_VIEW, "webview")
            .addParam(Action.ActionParam.VALUE, "Puzzles")
            .addParam(Action.ActionParam.URI, "http://localhost:8765/puzzles"))
        assertEquals("Please sign in to open Puzzles.", popoverError(activity))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun aPageWhoseStoredContentIsGoneShowsTheErrorCard() {
        val activity = open(TemplateReaderActivity::class.java, "e-daily-20261014", pageNum = 5)
        val reader = readerOf(activity)
        var deleted = false
        (manager.contentManager as PSContentManager).deleteEditionsByGuid(listOf("e-daily-20261014"),
            object : IContentManager.IContentListListener<ReaderEdition> {
                override fun deliverContent(content: List<ReaderEdition>?) { deleted = true }
            }, ContentOptions())
        await { deleted }

        // Moving to index 2 after the deletion makes the reader show a page whose content is gone.
        reader.goToIndex(2)
        // getExistingFragment may return nothing until the page is built, hence the safe cast
        // inside the wait.
        await { (reader.mPagesAdapter.getExistingFragment(2) as? TemplatePageFragment)?.errorCard != null }
        val card = (reader.mPagesAdapter.getExistingFragment(2) as TemplatePageFragment).errorCard!!
        assertEquals(app.getString(R.string.ps_reader_pageLoadFailed), card.mTextView!!.text.toString())
        // The debug text names the failure and the page id, so index 2 holds page p3.
        assertTrue((card.debugText as TextView).text.startsWith("INVALID_PAGES : e-daily-20261014-p3"))
    }
}
