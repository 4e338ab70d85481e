/*
 * The psreadersdk screens against the content server stand-in: the page browser's carousel and
 * section tabs, the downloads screen's editions and saved pages, each opening in the reader.
 */
package com.spreedinc.providers.digitalfirstmedia.dailylocalnews

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sollario.psreadersdk.activity.bookmarks.PSDownloadsContainerActivity
import com.sollario.psreadersdk.activity.pagebrowser.PSPageBrowserActivity
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.reader_sdk.component.callbacks.EditionCallback
import com.sollario.reader_sdk.component.content.PSContentManager
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.sollario.reader_sdk.activity.reader.ReaderContainerActivity
import com.sollario.reader_sdk.component.content.ContentOptions
import com.sollario.reader_sdk.fragment.reader.PSReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ContentServer

@RunWith(RobolectricTestRunner::class)
class PSReaderScreensTest {
    /**
     * The Robolectric application, used as the Context for the intents built here.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Replaced before every test, so bookmarks and downloaded flags set through it are seen only
     * by that test's activities.
     */
    private lateinit var reader: ReaderManager

    @Before
    fun setUp() {
        ContentServer.start()
        reader = startReader()
    }

    /**
     * Turns the callback-based getEdition into a blocking call: onReady stores the edition and the
     * method waits until it is there.
     */
    private fun edition(guid: String): ReaderEdition {
        var result: ReaderEdition? = null
        reader.contentManager.getEdition(guid, object : EditionCallback {
            override fun onReady(edition: ReaderEdition?) { result = edition }
            override fun onFailed(edition: ReaderEdition?, exception: com.sollario.reader_sdk.component.`object`.content.ContentException?) {}
        })
        // The callback can arrive after getEdition returns, so result is polled instead of read at
        // once.
        await { result != null }
        // Safe to unwrap here because the wait above ends only once result is non-null.
        return result!!
    }

    /**
     * Measures and lays out the view at exactly width by 800 pixels. Without a pass like this,
     * RecyclerView creates no children and visible-position and view-holder lookups find nothing;
     * layOut(170) gives a window 170 pixels wide.
     */
    private fun View.layOut(width: Int = 480) {
        measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        layout(0, 0, width, 800)
    }

    @Test
    fun pageBrowserLinksSectionTabsAndCarouselAndOpensTheTappedPage() {
        val intent = Intent(app, PSPageBrowserActivity::class.java).putExtra("arg_edition_id", "e-weekend-20261017")
        val activity = Robolectric.buildActivity(PSPageBrowserActivity::class.java, intent).setup().get()
        val tabs = activity.sectionTabs
        val carousel = activity.imageCarousel
        // The tabs fill in only after the edition has loaded, so the test waits for more than the
        // first tab.
        await { tabs.tabCount > 1 }
        // "All Pages" comes first, then one tab per section in page order; tab 3 below is "Sport"
        // and tab 2 is "News".
        assertEquals(listOf("All Pages", "Front", "News", "Sport", "Back"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        // A tab scrolls the carousel to its section's first page.
        tabs.getTabAt(3)!!.select()
        // A scroll requested by selecting the tab takes effect only on the next layout pass, so
        // the window is laid out again before positions are read.
        activity.window.decorView.layOut(170)
        // Position 2 is the first fully visible page after selecting "Sport", so that is taken as
        // Sport's first page.
        assertEquals(2, (carousel.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition())

        // The carousel's main page selects its section's tab.
        carousel.scrollToPosition(1)
        activity.window.decorView.layOut(170)
        // scrollToPosition is not a user drag, so the idle scroll state is reported by hand; the
        // test expects the tab to follow only once scrolling has settled.
        carousel.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE)
        // Index 2 is "News" in the tab list asserted above.
        assertEquals(2, tabs.selectedTabPosition)

        // A tapped page opens the edition at that page.
        carousel.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        await { shadowOf(activity).peekNextStartedActivity() != null }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ReaderContainerActivity::class.java.name, started.component!!.className)
        assertEquals("e-weekend-20261017", started.getStringExtra(PSReader.ARG_EDITION_GUID))
        // Adapter position 2 opens at pageNum 3, so pageNum counts from one while adapter
        // positions count from zero.
        assertEquals(3, (started.getSerializableExtra(PSReader.ARG_CONTENT_OPTIONS) as ContentOptions).pageNum)
        // The page browser finishes itself after handing off to the reader.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun downloadsListOpensADownloadedEditionAndASavedPageAtThatPage() {
        // The weekend edition is fetched before it is marked downloaded in the store, so the store
        // has that edition when the Editions list is built.
        edition("e-weekend-20261017")
        (reader.contentManager as PSContentManager).store.setDownloaded("e-weekend-20261017", true)
        // The third page of the daily edition. Its pageId is what the saved-page row must open at.
        val page = edition("e-daily-20261014").pages[2]
        var toggled: Boolean? = null
        reader.bookmarkManager.toggleBookmark(page, null, true) { toggled = it }
        // The test waits until the callback reports true, meaning the page ended up bookmarked and
        // not unbookmarked.
        await { toggled == true }

        val activity = Robolectric.buildActivity(PSDownloadsContainerActivity::class.java).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.bookmarks_tabs)
        assertEquals(listOf("Editions", "Pages"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // Lays the window out before each read so newly added rows exist. It reads the list of
        // whichever tab fragment is resumed, so after a tab switch it returns the new tab's rows.
        fun rows(): List<TextView> {
            activity.window.decorView.layOut()
            val list = activity.supportFragmentManager.fragments.first { it.isResumed }.view as RecyclerView
            // Each row is cast to TextView; a row with any other view type would throw
            // ClassCastException here.
            return (0 until list.childCount).map { list.getChildAt(it) as TextView }
        }
        // nextStartedActivity removes the intent from Robolectric's queue while
        // peekNextStartedActivity does not, so a later call sees only the later start.
        fun tapAndOpened(row: TextView): Intent {
            row.performClick()
            await { shadowOf(activity).peekNextStartedActivity() != null }
            return shadowOf(activity).nextStartedActivity
        }

        // The list fills asynchronously, so the test waits for at least one row.
        await { rows().isNotEmpty() }
        // single() also asserts that exactly one edition is listed as downloaded.
        val opened = tapAndOpened(rows().single())
        assertEquals("e-weekend-20261017", opened.getStringExtra(PSReader.ARG_EDITION_GUID))

        tabs.getTabAt(1)!!.select()
        await { rows().isNotEmpty() }
        val saved = tapAndOpened(rows().single())
        assertEquals("e-daily-20261014", saved.getStringExtra(PSReader.ARG_EDITION_GUID))
        // A saved page opens by pageId, whereas the page browser opens by pageNum.
        assertEquals(page.pageId, (saved.getSerializableExtra(PSReader.ARG_CONTENT_OPTIONS) as ContentOptions).pageId)
    }
}
