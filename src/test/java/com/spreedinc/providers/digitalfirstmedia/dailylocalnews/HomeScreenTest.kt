/*
 * The home screen against the content server stand-in: Editions | Library with the remote config's
 * publications (and a plain message when the config can't be had), a kiosk's group of latest
 * editions opening a publication's archive, the replica archive's date picker and rows, the library's
 * bookmarks and downloads, and the chosen tab kept across recreation.
 */
package com.spreedinc.providers.digitalfirstmedia.dailylocalnews

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.datepicker.MaterialDatePicker
import com.sollario.CustomSollaRioEditionFragment
import com.sollario.psreadersdkcontainer.ui.fragment.LivePublishedTemplateReader
import com.sollario.psreadersdkcontainer.ui.fragment.library.SollaRioContentFragment
import com.sollario.psreadersdkcontainer.ui.fragment.publication.ReplicaEditionPublication
import com.sollario.psreadersdkcontainer.ui.fragment.publication.ReplicaPublicationGroup
import com.sollario.psreadersdkcontainer.ui.fragment.tab.EditionTabArchive
import com.sollario.psreadersdkcontainer.ui.fragment.tab.TabbedLibraryFragment
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.activity.FragmentHolderActivity
import com.sollario.reader_sdk.activity.reader.ReaderContainerActivity
import com.sollario.reader_sdk.component.callbacks.EditionCallback
import com.sollario.reader_sdk.component.content.ContentOptions
import com.sollario.reader_sdk.component.content.PSContentManager
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.readerui.fragment.MainActivity
import com.sollario.readerui.fragment.SinglePublicationFragment
import com.sollario.timessdk.ui.activity.BookmarkedEditionReaderActivity
import com.sollario.timessdk.ui.activity.PublishedEditionReaderActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.Calendar
import java.util.TimeZone

/**
 * Most tests start MainActivity through launch; the replica archive test instead builds a
 * FragmentHolderActivity itself after starting a reader.
 */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    /**
     * Robolectric's application, used for intents, string resources and system services.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        stubs.ContentServer.start()
        // Any reader still running from an earlier test is finished before the
        // ReaderManagerInstance singleton is cleared on the next line.
        finishRunningReader()
        // Sets the private static sInstance to null by reflection, so no reader manager from an
        // earlier test is left in the singleton when MainActivity starts.
        ReaderManagerInstance::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Starts MainActivity with the package's own launcher intent, runs it through setup() (create,
     * start, resume) and then waits for the reader before handing back the controller.
     */
    private fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))
            .setup().also { awaitReader() }

    /**
     * single() fails unless the activity holds exactly one fragment, which must be the home
     * fragment.
     */
    private fun MainActivity.home() = supportFragmentManager.fragments.single() as CustomSollaRioEditionFragment

    /**
     * Safe casts let await poll these lookups before the child fragment has been added.
     */
    private fun CustomSollaRioEditionFragment.editions() = childFragmentManager.findFragmentByTag("editionsFragment") as? EditionTabArchive

    private fun CustomSollaRioEditionFragment.library() = childFragmentManager.findFragmentByTag("libraryFragment") as? TabbedLibraryFragment

    /**
     * A null TabLayout gives a tab count of 0 and so an empty list; each tab's text is turned into
     * a String for comparison.
     */
    private fun tabTexts(tabs: com.google.android.material.tabs.TabLayout?) = (0 until (tabs?.tabCount ?: 0)).map { tabs!!.getTabAt(it)!!.text.toString() }

    /**
     * The adapter must be a BasicContentAdapter; a null items list gives no guids, and any item
     * that is not a ReaderEdition fails the cast.
     */
    private fun RecyclerView.guids() = (adapter as com.sollario.readerui.component.adapter.BasicContentAdapter).items.orEmpty()
        .map { (it as ReaderEdition).editionGuid }

    /** The list laid out, its row at position. */
    private fun RecyclerView.row(position: Int): View {
        // Robolectric gives the list no layout pass of its own, and RecyclerView has no view
        // holders before one; an exact 480 by 4000 size lays out the rows used here, and a
        // position still outside the laid out area fails on the !! below.
        measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 480, 4000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun RecyclerView.tap(position: Int) = row(position).performClick()

    @Test
    fun homeShowsEditionsAndLibraryWithTheConfigsPublications() {
        val home = launch().get().home()
        assertEquals(listOf("Editions", "Library"), tabTexts(home.tabLayout))
        // The inner tabs appear only after the config's publications arrive, so their count is
        // awaited before the titles are read.
        await { home.editions()?.tabLayout?.tabCount == 2 }
        val editions = home.editions()!!
        assertEquals(listOf("Daily Local News", "Daily archive"), tabTexts(editions.tabLayout))
        // Publication fragments are tagged with "publication_" plus their tab title; the first
        // publication is a kiosk group.
        assertTrue(editions.childFragmentManager.findFragmentByTag("publication_Daily Local News") is ReplicaPublicationGroup)
        editions.tabLayout!!.getTabAt(1)!!.select()
        // Selecting the tab only starts the fragment switch, so the test waits for the archive to
        // be resumed before checking its type.
        await { editions.childFragmentManager.findFragmentByTag("publication_Daily archive")?.isResumed == true }
        assertTrue(editions.childFragmentManager.findFragmentByTag("publication_Daily archive") is ReplicaEditionPublication)
    }

    @Test
    fun withTheConfigUnreachableHomeSaysSoAndTheLibraryStillOpens() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the remote config cannot be fetched, which the editions tab must
        // answer with its no-publications text.
        shadowOf(cm).setActiveNetworkInfo(null)
        val home = launch().get().home()
        await { home.editions()?.view?.findViewById<View>(R.id.ps_editions_noPublications)?.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.ps_editions_noPublications),
            home.editions()!!.requireView().findViewById<TextView>(R.id.ps_editions_noPublications).text.toString())
        // The Library tab is still expected to open when the Editions tab has nothing to show.
        home.tabLayout!!.getTabAt(1)!!.select()
        await { home.library()?.isResumed == true }
    }

    @Test
    fun kioskGroupListsTheLatestEditionsAndATapOpensThatPublicationsArchive() {
        val activity = launch().get()
        val home = activity.home()
        await { home.editions()?.childFragmentManager?.findFragmentByTag("publication_Daily Local News") != null }
        val group = home.editions()!!.childFragmentManager.findFragmentByTag("publication_Daily Local News") as ReplicaPublicationGroup
        // The group's list is filled asynchronously, so its two latest editions are awaited before
        // the guids are read.
        await { group.contentFragment?.adapter?.itemCount == 2 }
        val list = (group.contentFragment as com.sollario.readerui.fragment.AbstractSimplifiedPublicationFragment).recyclerView!!
        assertEquals(listOf("e-daily-20261205", "e-weekend-20261219"), list.guids())

        // Row 1 is the weekend edition, so the archive started must be that publication's and not
        // the daily one's.
        list.tap(1)
        // nextStartedActivity takes the intent off Robolectric's queue, so it can be read only
        // once.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(FragmentHolderActivity::class.java.name, started.component!!.className)
        assertEquals(ReplicaEditionPublication::class.java.name, started.getStringExtra("fragment_class"))
        assertEquals("dln-weekend", started.getStringExtra("pub_guid"))
        assertEquals("Weekend Local", started.getStringExtra("pub_named"))
        // Both flags must be set: the archive opens with a back button and as a grid.
        assertTrue(started.getBooleanExtra("add_back_btn", false) && started.getBooleanExtra("args_use_grid", false))
    }

    @Test
    fun replicaArchivePicksADateWithinTheArchiveTodayRefreshesAndARowOpensTheEdition() {
        // No launch() here, so the reader is started by hand before the archive is hosted.
        startReader()
        // Built with the same extras that a kiosk tap puts in its FragmentHolderActivity intent.
        val intent = Intent(app, FragmentHolderActivity::class.java)
            .putExtra("fragment_class", ReplicaEditionPublication::class.java.name)
            .putExtra("pub_guid", "dln-daily").putExtra("pub_named", "Daily Local News").putExtra("args_use_grid", true)
        val activity = Robolectric.buildActivity(FragmentHolderActivity::class.java, intent).setup().get()
        val archive = (activity.supportFragmentManager.fragments.single() as SinglePublicationFragment).contentFragment!!
        // All four daily editions are awaited before any row or date is used.
        await { archive.adapter?.itemCount == 4 }
        val list = (archive as com.sollario.readerui.fragment.AbstractSimplifiedPublicationFragment).recyclerView!!
        assertEquals(listOf("e-daily-20261205", "e-daily-20261128", "e-daily-20261103", "e-daily-20261014"), list.guids())
        // An edition with no date to parse leaves the next rows' dates as they were.
        val dates = archive.adapter as com.sollario.psreadersdkcontainer.adapter.ReplicaEditionArchiveAdapter
        // The text returned is ignored; only its effect on the next call is checked.
        dates.getEditionText(ReaderEdition().apply { name = "Daily Local News" })
        assertEquals("Sat 5 Dec 2026", dates.getEditionText(dates.items[0] as ReaderEdition))

        // The date picker buttons sit in the first row of the list.
        list.row(0).findViewById<View>(R.id.date_picker_btn_1).performClick()
        await { archive.childFragmentManager.findFragmentByTag("archive_datepicker")?.isResumed == true }
        @Suppress("UNCHECKED_CAST")
        val picker = archive.childFragmentManager.findFragmentByTag("archive_datepicker") as MaterialDatePicker<Long>
        // The picker's constraints are read by reflection: the private start and end fields hold
        // month objects whose private timeInMillis is compared.
        val constraints = picker.requireArguments().getParcelable<android.os.Parcelable>("CALENDAR_CONSTRAINTS_KEY")!!
        fun month(field: String) = constraints.javaClass.getDeclaredField(field).apply { isAccessible = true }.get(constraints)!!
            .let { m -> m.javaClass.getDeclaredField("timeInMillis").apply { isAccessible = true }.getLong(m) }
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // After clear(), set gives midnight UTC on 1 October 2026, the month of the oldest edition
        // listed, which the range must start at.
        utc.clear(); utc.set(2026, Calendar.OCTOBER, 1)
        assertEquals(utc.timeInMillis, month("start"))
        // The range ends at the first day of the current month: today's UTC midnight with the day
        // of month set to 1.
        utc.timeInMillis = MaterialDatePicker.todayInUtcMilliseconds(); utc.set(Calendar.DAY_OF_MONTH, 1)
        assertEquals(utc.timeInMillis, month("end"))

        utc.clear(); utc.set(2026, Calendar.NOVEMBER, 30)
        // The selection is made through the picker's private dateSelector and its select(long),
        // then confirmed with the confirm button.
        val selector = MaterialDatePicker::class.java.getDeclaredField("dateSelector").apply { isAccessible = true }.get(picker)
        selector.javaClass.getMethod("select", Long::class.javaPrimitiveType).invoke(selector, utc.timeInMillis)
        picker.requireView().findViewById<View>(com.google.android.material.R.id.confirm_button).performClick()
        // Picking 30 November 2026 leaves the three editions dated on or before it, so
        // e-daily-20261205 drops out and three rows remain.
        await { archive.adapter?.itemCount == 3 }
        assertEquals(listOf("e-daily-20261128", "e-daily-20261103", "e-daily-20261014"), list.guids())

        list.row(0).findViewById<View>(R.id.date_picker_btn_clear).performClick()
        // The clear button brings back the full list of four.
        await { archive.adapter?.itemCount == 4 }

        // After the clear, row 1 is e-daily-20261128, the edition the started reader must carry.
        list.tap(1)
        await { shadowOf(activity).peekNextStartedActivity() != null }
        val reader = shadowOf(activity).nextStartedActivity
        assertEquals(ReaderContainerActivity::class.java.name, reader.component!!.className)
        assertEquals("e-daily-20261128", reader.getStringExtra("arg_edition_guid"))
    }

    @Test
    fun libraryShowsBookmarksAndDownloadsOrTheirEmptyTexts() {
        val activity = launch().get()
        val home = activity.home()
        home.tabLayout!!.getTabAt(1)!!.select()
        // Selecting Library opens its Bookmarks tab first, which must show its empty text before
        // anything is saved.
        await { home.library()?.childFragmentManager?.findFragmentByTag("bookmarksFragment")?.isResumed == true }
        val library = home.library()!!
        fun shown() = library.childFragmentManager.fragments.single() as SollaRioContentFragment
        await { shown().noContentView?.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.no_saved_bookmarks_title), shown().noContentTitle!!.text.toString())
        library.tabLayout!!.getTabAt(1)!!.select()
        // The downloads fragment must be both resumed and showing its empty view before its title
        // is read.
        await { library.childFragmentManager.findFragmentByTag("downloadsFragment")?.isResumed == true && shown().noContentView?.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.ps_no_Saved_Title), shown().noContentTitle!!.text.toString())

        val reader = ReaderManagerInstance.getInstance()
        var page: com.sollario.reader_sdk.component.`object`.content.BaseReaderPage? = null
        // Page index 2 is the edition's third page, which is why the bookmark row below must show
        // "Page 3".
        reader.contentManager.getEdition("e-daily-20261014", object : EditionCallback {
            override fun onReady(edition: ReaderEdition?) { page = edition!!.pages[2] }
            override fun onFailed(edition: ReaderEdition?, exception: ContentException?) {}
        })
        // With the page loaded, the edition is marked downloaded and the page bookmarked, so each
        // library tab has one row.
        await { page != null }
        (reader.contentManager as PSContentManager).store.setDownloaded("e-daily-20261014", true)
        var toggled: Boolean? = null
        // The callback's true means the page is now bookmarked; false would mean the toggle
        // removed a bookmark.
        reader.bookmarkManager.toggleBookmark(page, null, true) { toggled = it }
        await { toggled == true }

        library.tabLayout!!.getTabAt(0)!!.select()
        // The list is refilled after the tab switch, so one row is awaited before it is touched.
        await { (library.childFragmentManager.findFragmentByTag("bookmarksFragment") as? SollaRioContentFragment)?.contentRecycler?.adapter?.itemCount == 1 }
        val bookmarks = library.childFragmentManager.findFragmentByTag("bookmarksFragment") as SollaRioContentFragment
        await { bookmarks.noContentView?.visibility == View.GONE }
        val label = ArrayList<View>()
        // Views whose text matches "Page 3" are collected into label, so an empty list means no
        // such text in the row.
        bookmarks.contentRecycler!!.row(0).findViewsWithText(label, "Page 3", View.FIND_VIEWS_WITH_TEXT)
        assertTrue(label.isNotEmpty())
        bookmarks.contentRecycler!!.tap(0)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(BookmarkedEditionReaderActivity::class.java.name, opened.component!!.className)
        // A bookmark opens its reader at the bookmarked page, passed by page id.
        assertEquals(page!!.pageId, opened.getStringExtra("currentpageid"))

        library.tabLayout!!.getTabAt(1)!!.select()
        await { (library.childFragmentManager.findFragmentByTag("downloadsFragment") as? SollaRioContentFragment)?.contentRecycler?.adapter?.itemCount == 1 }
        val downloads = library.childFragmentManager.findFragmentByTag("downloadsFragment") as SollaRioContentFragment
        assertEquals(View.GONE, downloads.noContentView!!.visibility)
        downloads.contentRecycler!!.tap(0)
        await { shadowOf(activity).peekNextStartedActivity() != null }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PublishedEditionReaderActivity::class.java.name, started.component!!.className)
        assertEquals("e-daily-20261014", started.getStringExtra("arg_edition_guid"))
        // Opening a download starts the published reader with a live template reader as the
        // fragment class in its content options.
        assertEquals(LivePublishedTemplateReader::class.java, (started.getSerializableExtra("arg_content_options") as ContentOptions).fragmentClass)
        val published = Robolectric.buildActivity(PublishedEditionReaderActivity::class.java, started).setup().get()
        // The started intent is run as a real activity, which must reach the edition's first page.
        await { (published.reader as? LivePublishedTemplateReader)?.currentPage?.id == "e-daily-20261014-p1" }
    }

    @Test
    fun theChosenTabsAreKeptAcrossRecreation() {
        val controller = launch()
        val home = controller.get().home()
        await { home.editions()?.tabLayout?.tabCount == 2 }
        home.editions()!!.tabLayout!!.getTabAt(1)!!.select()
        await { true }
        // Recreation goes through saved state, so the inner Editions tab chosen above must come
        // back selected.
        controller.recreate()
        val restored = controller.get().home()
        await { restored.editions()?.tabLayout?.tabCount == 2 }
        assertEquals(1, restored.editions()!!.tabLayout!!.selectedTabPosition)

        // The same check is then made for the outer Library tab and, inside it, the Downloads tab.
        restored.tabLayout!!.getTabAt(1)!!.select()
        await { restored.library()?.isResumed == true }
        restored.library()!!.tabLayout!!.getTabAt(1)!!.select()
        await { restored.library()!!.childFragmentManager.findFragmentByTag("downloadsFragment")?.isResumed == true }
        await { true }
        controller.recreate()
        val again = controller.get().home()
        // Both tab levels must be restored after this second recreation: Library outside and
        // Downloads inside.
        await { again.library()?.childFragmentManager?.findFragmentByTag("downloadsFragment")?.isResumed == true }
        assertEquals(1, again.tabLayout!!.selectedTabPosition)
        assertEquals(1, again.library()!!.tabLayout!!.selectedTabPosition)
    }
}
