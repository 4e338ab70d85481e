/*
 * The search screen finds an edition's pages and the archive screens list a publication's
 * editions on or before the picked date (Clear lists all again; a tapped edition opens in the
 * reader), against the content server stand-in.
 */
package com.spreedinc.providers.digitalfirstmedia.dailylocalnews

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.sollario.psreadersdk.activity.archive.PSArchiveActivity
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.reader_sdk.fragment.reader.PSReader
import com.sollario.readerui.activity.PSSearchActivity
import com.sollario.readerui.fragment.SearchFragment
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.ContentServer
import java.util.Calendar

/**
 * Robolectric runs the screens in the JVM, and work posted to the main looper only runs when a
 * test idles it or awaits.
 */
@RunWith(RobolectricTestRunner::class)
class ArchiveAndSearchTest {
    /**
     * This is the application Robolectric builds for each test, and it is used to build the
     * intents.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Each test starts the content server and a new reader SDK before any screen is built, so
     * every screen loads from that server.
     */
    @Before
    fun setUp() {
        ContentServer.start()
        startReader()
    }

    /**
     * Runs every task now queued on the main looper, such as the dialog a tap posts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Robolectric does not lay views out by itself, so RecyclerView rows exist as children only
     * after an explicit measure and layout; 480 by 4000 pixels is tall enough to bind every row.
     */
    private fun View.layOut() {
        measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 480, 4000)
    }

    @Test
    fun searchShowsTheMatchingPagesOrTheNoResultsView() {
        val intent = Intent(app, PSSearchActivity::class.java).putExtra(PSSearchActivity.ARG_EDTION_ID, "e-daily-20261014")
        val activity = Robolectric.buildActivity(PSSearchActivity::class.java, intent).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.ps_search_fragmentTarget) as SearchFragment
        // Types the query, fires the keyboard's search action, then idles the looper until done
        // holds.
        fun search(query: String, done: () -> Boolean) {
            fragment.queryText!!.setText(query)
            fragment.queryText!!.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            await(condition = done)
        }
        val results = fragment.resultsView!!
        val noResults = fragment.noResultsContainer!!

        // In e-daily-20261014, only page 2 holds "Harbour", so the list has one row.
        search("Harbour") { results.visibility == View.VISIBLE }
        results.layOut()
        assertEquals(View.VISIBLE, results.visibility)
        assertEquals(View.GONE, noResults.visibility)
        assertEquals(listOf("Page 2"),
            (0 until results.childCount).map { results.getChildAt(it).findViewById<TextView>(R.id.textView).text.toString() })

        search("flood") { noResults.visibility == View.VISIBLE }
        assertEquals(View.GONE, results.visibility)
        assertEquals(View.VISIBLE, noResults.visibility)

        // The condition is true at once, so the checks read the state left right after an empty
        // query.
        search("") { true }
        assertEquals(View.VISIBLE, noResults.visibility)
        assertEquals(View.GONE, results.visibility)
    }

    @Test
    fun archiveListsTheEditionsOnOrBeforeThePickedDate() {
        // This is the psreadersdk archive screen; the third test uses the readerui one.
        val activity = Robolectric.buildActivity(PSArchiveActivity::class.java).setup().get()
        // These are the adapter's items as edition guids, empty until the first load arrives.
        fun guids() = activity.adapter?.items.orEmpty().map { (it as ReaderEdition).editionGuid }
        await { guids().isNotEmpty() }
        assertEquals(listOf("e-daily-20261205", "e-daily-20261128", "e-daily-20261103", "e-daily-20261014"), guids())
        val all = activity.editions.toList()

        // Opens the date dialog from the first view in navigationBar_right, sets the picker, then
        // presses the button; the default date is 30 November 2026.
        fun pick(button: Int, year: Int = 2026, month: Int = Calendar.NOVEMBER, day: Int = 30) {
            activity.findViewById<ViewGroup>(R.id.navigationBar_right).getChildAt(0).performClick()
            idle()
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            activity.datePicker.updateDate(year, month, day)
            dialog.getButton(button).performClick()
        }
        // 30 November drops the 5 December edition, which leaves three.
        pick(DialogInterface.BUTTON_POSITIVE)
        await { guids().size == 3 }
        assertEquals(listOf("e-daily-20261128", "e-daily-20261103", "e-daily-20261014"), guids())
        // The three rows become children only after a layout.
        activity.recyclerView.layOut()
        assertEquals(3, activity.recyclerView.childCount)

        // 31 October leaves only the 14 October edition.
        pick(DialogInterface.BUTTON_POSITIVE, month = Calendar.OCTOBER, day = 31)
        await { guids().size == 1 }
        assertEquals(listOf("e-daily-20261014"), guids())

        // A load with no edition list leaves the grid; the next load's editions show in it.
        activity.updateEditions(null)
        // After a null load, the first two of the four saved editions show.
        activity.updateEditions(all.take(2).toMutableList())
        idle()
        assertEquals(listOf("e-daily-20261205", "e-daily-20261128"), guids())
    }

    @Test
    fun publicationArchivePicksAMonthClearsAndOpensTheTappedEdition() {
        // The publication comes through the "publicationGuid" extra.
        val intent = Intent(app, com.sollario.readerui.activity.PSArchiveActivity::class.java).putExtra("publicationGuid", "dln-daily")
        val activity = Robolectric.buildActivity(com.sollario.readerui.activity.PSArchiveActivity::class.java, intent).setup().get()
        // This reads the activity's editions, not the adapter's items.
        fun guids() = activity.editions.orEmpty().map { it.editionGuid }
        await { guids().size == 4 }
        fun pick(button: Int) {
            activity.findViewById<ViewGroup>(R.id.navigationBar_right).getChildAt(0).performClick()
            idle()
            activity.datePicker!!.updateDate(2026, Calendar.NOVEMBER, 30)
            (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(button).performClick()
        }
        // OK with 30 November leaves three editions, newest first.
        pick(DialogInterface.BUTTON_POSITIVE)
        await { guids().size == 3 }
        assertEquals(listOf("e-daily-20261128", "e-daily-20261103", "e-daily-20261014"), guids())
        // The neutral button clears the date, and all four come back with 5 December first.
        pick(DialogInterface.BUTTON_NEUTRAL)
        await { guids().size == 4 }
        assertEquals("e-daily-20261205", guids().first())

        activity.recyclerView!!.layOut()
        // Row 0 is the newest edition; tapping it starts the reader for that guid.
        activity.recyclerView!!.getChildAt(0).performClick()
        await { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("e-daily-20261205", shadowOf(activity).nextStartedActivity.getStringExtra(PSReader.ARG_EDITION_GUID))
    }
}
