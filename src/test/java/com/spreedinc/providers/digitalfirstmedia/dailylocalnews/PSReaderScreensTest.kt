/*
 * The psreadersdk screens against the content server stand-in: the page browser's carousel and
 * section tabs, and the opening of a tapped page in the reader.
 */
package com.spreedinc.providers.digitalfirstmedia.dailylocalnews

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sollario.psreadersdk.activity.pagebrowser.PSPageBrowserActivity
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
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        ContentServer.start()
        startReader()
    }

    private fun View.layOut() {
        measure(View.MeasureSpec.makeMeasureSpec(170, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        layout(0, 0, 170, 800)
    }

    @Test
    fun pageBrowserLinksSectionTabsAndCarouselAndOpensTheTappedPage() {
        val intent = Intent(app, PSPageBrowserActivity::class.java).putExtra("arg_edition_id", "e-weekend-20261017")
        val activity = Robolectric.buildActivity(PSPageBrowserActivity::class.java, intent).setup().get()
        val tabs = activity.sectionTabs
        val carousel = activity.imageCarousel
        await { tabs.tabCount > 1 }
        assertEquals(listOf("All Pages", "Front", "News", "Sport", "Back"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        // A tab scrolls the carousel to its section's first page.
        tabs.getTabAt(3)!!.select()
        activity.window.decorView.layOut()
        assertEquals(2, (carousel.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition())

        // The carousel's main page selects its section's tab.
        carousel.scrollToPosition(1)
        activity.window.decorView.layOut()
        carousel.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE)
        assertEquals(2, tabs.selectedTabPosition)

        // A tapped page opens the edition at that page.
        carousel.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        await { shadowOf(activity).peekNextStartedActivity() != null }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ReaderContainerActivity::class.java.name, started.component!!.className)
        assertEquals("e-weekend-20261017", started.getStringExtra(PSReader.ARG_EDITION_GUID))
        assertEquals(3, (started.getSerializableExtra(PSReader.ARG_CONTENT_OPTIONS) as ContentOptions).pageNum)
        assertTrue(activity.isFinishing)
    }
}
