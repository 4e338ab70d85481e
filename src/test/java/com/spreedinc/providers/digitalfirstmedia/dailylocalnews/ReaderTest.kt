/*
 * The reader against the content server stand-in: an edition opened through loadReader shows the
 * requested page and pairs spreads in landscape; the config's bars and side menu; PDF pages and
 * their double-tap zoom setting; the page browser jumping the reader; back closing menu, browser,
 * reader in turn.
 */
package com.spreedinc.providers.digitalfirstmedia.dailylocalnews

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pdftron.pdf.PDFViewCtrl
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.activity.reader.ReaderContainerActivity
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.content.ContentOptions
import com.sollario.reader_sdk.fragment.page.edition.pdf.PSPdfDPSPageFragment
import com.sollario.reader_sdk.fragment.page.edition.pdf.PSPdfRearCoverFragment
import com.sollario.reader_sdk.fragment.pagebrowser.PSPageBrowserFragment
import com.sollario.reader_sdk.fragment.reader.PSReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
class ReaderTest {
    private lateinit var manager: ReaderManager

    @Before
    fun setUp() {
        ContentServer.start()
        manager = startReader()
    }

    /** Opens the edition as the app does (loadReader) and starts the reader screen it asks for. */
    private fun openReader(guid: String = "e-weekend-20261017", options: ContentOptions = ContentOptions()): ReaderContainerActivity {
        val app = RuntimeEnvironment.getApplication()
        ReaderContainerActivity.getRunningReader()?.finish() // a reader left open would take the edition
        // loadReader does not show the reader itself: it asks the app to start an activity, which
        // Robolectric only records. So the intent is taken from the shadow and the activity is
        // built from it.
        manager.loadReader(app, guid, options, null)
        // peekNextStartedActivity leaves the intent queued; nextStartedActivity on the next line
        // takes it off, so a later openReader in the same test sees only its own request.
        await { shadowOf(app).peekNextStartedActivity() != null }
        val activity = Robolectric.buildActivity(ReaderContainerActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Returns only once the reader has a current page, so callers can read page numbers at
        // once.
        await { (activity.reader as? PSReader)?.currentPage != null }
        return activity
    }

    private val ReaderContainerActivity.psReader get() = reader as PSReader

    /**
     * Walks depth-first in child order, so the list follows the order of items in a bar; views
     * that are neither TextView nor ViewGroup add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Finds the first TextView, depth-first, whose text equals the label, then climbs to the
     * nearest view with a click listener, since the label may sit inside the clickable item; !!
     * fails the test if the label is not shown.
     */
    private fun tapBarItem(bar: View, label: String) {
        fun find(v: View): View? = if (v is TextView && v.text == label) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var item = find(bar)!!
        while (!item.hasOnClickListeners()) item = item.parent as View
        item.performClick()
    }

    private fun doubleTap(view: View) {
        val t = SystemClock.uptimeMillis()
        // Each tap lasts 20 ms and the second press comes 100 ms after the first release, at the
        // same point. All four events share down time t, so the gesture reads as one double tap.
        for ((time, type) in listOf(0L to MotionEvent.ACTION_DOWN, 20L to MotionEvent.ACTION_UP, 120L to MotionEvent.ACTION_DOWN, 140L to MotionEvent.ACTION_UP)) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + time, type, 10f, 10f, 0))
        }
    }

    @Test
    fun opensTheRequestedPageSwipesAndPairsSpreadsInLandscape() {
        val activity = openReader(options = ContentOptions().apply { pageNum = 3 })
        val reader = activity.psReader
        assertEquals(3, reader.currentPage.pageNum)
        // In portrait each pager item holds one page, so one step on the pager moves from page 3
        // to page 4.
        reader.mViewPager.currentItem = reader.mViewPager.currentItem + 1
        assertEquals(4, reader.currentPage.pageNum)

        // Only readers built after this call are in landscape; openReader finishes the portrait
        // reader first.
        RuntimeEnvironment.setQualifiers("+land")
        // Opened by page id instead of page number; page 3 lies in the spread of pages 2 and 3.
        val land = openReader(options = ContentOptions().apply { pageId = "e-weekend-20261017-p3" })
        val groups = land.psReader.pageGroups
        // Four pages group as [1], [2, 3], [4]: the first and last pages stand alone and the inner
        // two pair up.
        assertEquals(listOf(listOf(1), listOf(2, 3), listOf(4)), groups.map { g -> g.pages.map { it.pageNum } })
        // currentPageIndex counts groups, not pages: page 3 is in group 1.
        assertEquals(1, land.psReader.currentPageIndex)
        land.psReader.goToIndex(2)
        // The fragment for a group may not exist until the pager reaches it, so this waits before
        // checking its type; the lone last page is shown by the rear-cover fragment.
        await { land.psReader.mPagesAdapter.getExistingFragment(2) != null }
        assertTrue(land.psReader.mPagesAdapter.getExistingFragment(2) is PSPdfRearCoverFragment)
    }

    @Test
    fun barsComeFromTheConfigAndTheirItemsSendActions() {
        val activity = openReader()
        val header = activity.findViewById<View>(R.id.navigationBar)
        assertEquals(listOf("Menu", "Pages", "Close"), texts(header))
        assertEquals(listOf("Share"), texts(activity.findViewById(R.id.footerNavigationBar)))
        tapBarItem(header, "Menu")
        assertTrue(activity.mMenuDrawer.isDrawerOpen())
        assertEquals(listOf("Menu", "Pages", "Share page", "Close reader"), texts(activity.findViewById(R.id.menuView)))
        // Back with the drawer open only closes the drawer; the reader stays open.
        activity.onBackPressed()
        assertFalse(activity.mMenuDrawer.isDrawerOpen())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun pdfPageShowsThePagePictureAndDoubleTapZoomFollowsTheSetting() {
        val activity = openReader()
        val page = activity.psReader.mPagesAdapter.getExistingFragment(0) as PSPdfDPSPageFragment
        val view: PDFViewCtrl = page.mPdfViewCtrl
        // Waits for the rendered page picture and the hidden progress bar, so the taps below land
        // on a loaded page.
        await { view.drawable != null && page.mProgressBar.visibility == View.GONE }
        doubleTap(view)
        // Zoom goes from 1.0 to 2.0 and back on successive double taps; a delta of 0.0 requires
        // the exact values.
        assertEquals(2.0, view.zoom, 0.0)
        doubleTap(view)
        assertEquals(1.0, view.zoom, 0.0)

        // UPDATE_SETTING with flag enableDoubleTap and value false turns double-tap zoom off, so
        // the next double tap leaves zoom at 1.0.
        manager.actionManager.notify(Action(Action.ActionName.UPDATE_SETTING, "test")
            .addParam(Action.ActionParam.FLAG, "enableDoubleTap").addParam(Action.ActionParam.VALUE, false))
        doubleTap(view)
        assertEquals(1.0, view.zoom, 0.0)
    }

    @Test
    fun pageBrowserShowsSectionsAndJumpsTheReaderToATappedPage() {
        val activity = openReader()
        tapBarItem(activity.findViewById(R.id.navigationBar), "Pages")
        await { activity.isPageBrowserVisible }
        val browser = activity.supportFragmentManager.findFragmentByTag(PSReader.PAGE_BROWSER_TAG) as PSPageBrowserFragment<*>
        await { browser.mImageCarouselView.items.size == 4 }
        assertEquals(listOf("Front", "News", "Sport", "Back"), (0 until browser.mSectionTabs.tabCount).map { browser.mSectionTabs.getTabAt(it)!!.text.toString() })

        val carousel = browser.mImageCarouselView
        // A RecyclerView makes no view holders before it is measured and laid out, so a 2000 by
        // 400 size is forced; without it, findViewHolderForAdapterPosition returns null and !!
        // fails.
        carousel.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        carousel.layout(0, 0, 2000, 400)
        // Adapter position 2 is the third page, so the reader ends on page 3 once the browser
        // closes.
        carousel.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        await { !activity.isPageBrowserVisible }
        assertEquals(3, activity.psReader.currentPage.pageNum)
    }

    @Test
    fun backClosesTheMenuThenThePageBrowserThenTheReader() {
        val activity = openReader()
        activity.showPageBrowser()
        await { activity.isPageBrowserVisible }
        activity.mMenuDrawer.openDrawer()
        assertTrue(activity.mMenuDrawer.isDrawerOpen())

        activity.onBackPressed()
        assertFalse(activity.mMenuDrawer.isDrawerOpen())
        assertTrue(activity.isPageBrowserVisible)
        activity.onBackPressed()
        assertFalse(activity.isPageBrowserVisible)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertNotNull(activity.reader)
    }
}
