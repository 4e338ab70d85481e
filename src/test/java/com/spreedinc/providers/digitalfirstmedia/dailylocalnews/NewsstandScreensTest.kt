/*
 * The newsstand screens against the content server stand-in: today's paper switches between the
 * newsstand and the library and keeps the choice, the newsstand shows and opens the publications'
 * newest editions, the library lists downloaded editions and follows deletions, and the
 * publications pager restores its tab.
 */
package com.spreedinc.providers.digitalfirstmedia.dailylocalnews

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.RadioButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.sollario.psreadersdk.activity.archive.PSArchiveActivity
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.activity.FragmentHolderActivity
import com.sollario.reader_sdk.activity.reader.ReaderContainerActivity
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.content.PSContentManager
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.readerui.component.NewsstandReaderManager
import com.sollario.readerui.fragment.LibraryFragment
import com.sollario.readerui.fragment.MainActivity
import com.sollario.readerui.fragment.MultiPublicationFragment
import com.sollario.readerui.fragment.NewsstandFragment
import com.sollario.readerui.fragment.TodaysPaperFragment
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Each test hosts one fragment class in MainActivity through show and drives it there.
 */
@RunWith(RobolectricTestRunner::class)
class NewsstandScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The server starts first, and any reader left over from an earlier test is finished
        // before show builds a new activity.
        stubs.ContentServer.start()
        finishRunningReader()
    }

    /**
     * The singleton is cleared before each build and the fragment class is passed as an extra; the
     * controller comes back once the reader is awaited, so tests can recreate it.
     */
    private fun show(fragment: Class<out Fragment>): ActivityController<MainActivity> {
        ReaderManagerInstance::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        val intent = Intent(app, MainActivity::class.java).putExtra(FragmentHolderActivity.EXTRA_FRAGMENT_CLASS, fragment.name)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { awaitReader() }
    }

    /**
     * Fails unless exactly one fragment is hosted.
     */
    private fun MainActivity.hosted() = supportFragmentManager.fragments.single()

    /**
     * Whatever the paper currently shows in its target container, or null before the first child
     * is added.
     */
    private fun TodaysPaperFragment.child() = childFragmentManager.findFragmentById(R.id.ps_todaysPaper_fragmentTarget)

    /**
     * Fetches the edition and only then marks it downloaded; a null edition leaves done false, so
     * the wait does not end.
     */
    private fun download(guid: String) {
        val content = ReaderManagerInstance.getInstance().contentManager as PSContentManager
        var done = false
        // The callback's second argument is ignored; only whether an edition came back counts.
        content.getEdition(guid, null, IContentManager.ContentCallback<ReaderEdition> { e, _ -> done = e != null })
        await { done }
        content.store.setDownloaded(guid, true)
    }

    /**
     * Each row's getTimeStamp text in adapter order, with a null text given as an empty string; no
     * adapter gives an empty list.
     */
    private fun RecyclerView.texts(): List<String> = (0 until (adapter?.itemCount ?: 0)).map {
        (adapter as com.sollario.readerui.component.adapter.BasicContentAdapter).getTimeStamp((adapter as com.sollario.readerui.component.adapter.BasicContentAdapter).getItem(it)).orEmpty()
    }

    @Test
    fun todaysPaperSwitchesToTheLibraryAndKeepsItAfterRecreation() {
        val controller = show(TodaysPaperFragment::class.java)
        val paper = controller.get().hosted() as TodaysPaperFragment
        // The paper opens on the newsstand before any switch.
        await { paper.child() is NewsstandFragment }
        // Checking the library radio button alone must swap the child to the library.
        paper.requireView().findViewById<RadioButton>(R.id.ps_todaysPaper_libraryButton).isChecked = true
        await { paper.child() is LibraryFragment }

        controller.recreate()
        val again = controller.get().hosted() as TodaysPaperFragment
        // After recreation the library must be both shown and still checked, not reset to the
        // newsstand.
        await { again.child() is LibraryFragment }
        assertTrue(again.requireView().findViewById<RadioButton>(R.id.ps_todaysPaper_libraryButton).isChecked)
    }

    @Test
    fun newsstandShowsTheNewestEditionsAndOpensATappedOne() {
        val activity = show(NewsstandFragment::class.java).get()
        // Hosting the newsstand must leave a NewsstandReaderManager in the singleton.
        assertTrue(ReaderManagerInstance.getInstance() is NewsstandReaderManager)
        val newsstand = activity.hosted() as NewsstandFragment
        await { newsstand.magazinesAdapter?.itemCount == 2 }
        val editions = newsstand.magazinesAdapter!!.items.map { (it as ReaderEdition).editionGuid }
        assertEquals(listOf("e-daily-20261205", "e-weekend-20261219"), editions)

        // handleMagazineClick reads the row's position from the tag_metaPosition tag, so a bare
        // View with tag 1 stands for a tap on the second row.
        val row = View(activity).apply { setTag(R.id.tag_metaPosition, 1) }
        newsstand.handleMagazineClick(row)
        // The tapped position stays selected while the edition loads, and is reset to -1 once the
        // reader starts.
        assertEquals(1, newsstand.magazinesAdapter!!.selectedTag)
        val store = (ReaderManagerInstance.getInstance().contentManager as PSContentManager).store
        // The reader starts once the edition is loaded again for it (a second, asynchronous fetch).
        await { store.getPages("e-weekend-20261219").isNotEmpty() && shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(-1, newsstand.magazinesAdapter!!.selectedTag)
        val reader = shadowOf(activity).nextStartedActivity
        assertEquals(ReaderContainerActivity::class.java.name, reader.component!!.className)

        // Online, the archive button starts the archive activity.
        activity.findViewById<View>(R.id.ps_newsstand_archiveButton).performClick()
        assertEquals(PSArchiveActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(null)
        // Offline, the same button shows an alert dialog and starts nothing, so the queue is
        // empty.
        activity.findViewById<View>(R.id.ps_newsstand_archiveButton).performClick()
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun longPressOpensTheEditionDialogAndRefreshReloads() {
        val activity = show(NewsstandFragment::class.java).get()
        val newsstand = activity.hosted() as NewsstandFragment
        await { newsstand.magazinesAdapter?.itemCount == 2 }
        // The long click reads its position from the same tag, here row 0, the daily edition.
        val row = View(activity).apply { setTag(R.id.tag_metaPosition, 0) }
        newsstand.magazinesAdapter!!.onItemLongClickListener!!.onLongClick(row)
        await { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // The dialog is titled with the publication name.
        assertEquals("Daily Local News", dialog.title.toString())

        // refreshContent must put a new adapter in place, so the old one is kept to compare by
        // identity, and the spinner must have stopped.
        val shown = newsstand.magazinesAdapter
        newsstand.refreshContent()
        await { newsstand.magazinesAdapter !== shown && newsstand.refreshLayout?.isRefreshing == false }
    }

    @Test
    fun libraryListsTheDownloadedEditionsAndDropsADeletedOne() {
        val controller = show(TodaysPaperFragment::class.java)
        // download runs after show, since show clears the reader singleton that download reads its
        // content manager from.
        download("e-daily-20261014")
        download("e-weekend-20261017")
        val paper = controller.get().hosted() as TodaysPaperFragment
        await { paper.child() is NewsstandFragment }
        paper.showLibraryFragment()
        // showLibraryFragment switches without the radio button; the two downloads are awaited.
        await { (paper.child() as? LibraryFragment)?.adapter?.itemCount == 2 }
        val library = paper.child() as LibraryFragment
        assertEquals(listOf("Weekend Local", "Daily Local News"), library.recyclerView!!.texts())

        (ReaderManagerInstance.getInstance().contentManager as PSContentManager).deleteEditionsByGuid(listOf("e-weekend-20261017"), null, null)
        // Deleting the weekend edition by guid must drop its row from the shown library without
        // reopening it.
        await { library.adapter?.itemCount == 1 }
        assertEquals(listOf("Daily Local News"), library.recyclerView!!.texts())
    }

    @Test
    fun publicationsPagerHasATabPerPublicationAndRestoresTheChosenOne() {
        val controller = show(MultiPublicationFragment::class.java)
        val multi = controller.get().hosted() as MultiPublicationFragment
        // The second tab's title is awaited, since tabs are added once the publications load.
        await { multi.tabLayout?.getTabAt(1)?.text == "Weekend Local" }
        assertEquals("Daily Local News", multi.tabLayout!!.getTabAt(0)!!.text)
        multi.tabLayout!!.getTabAt(1)!!.select()
        // Selecting a tab moves the pager to the same index, and only that tab's view is marked
        // selected.
        assertEquals(1, multi.pager!!.currentItem)
        assertTrue(multi.tabLayout!!.getTabAt(1)!!.view.isSelected)
        assertFalse(multi.tabLayout!!.getTabAt(0)!!.view.isSelected)

        controller.recreate()
        val again = controller.get().hosted() as MultiPublicationFragment
        // After recreation the pager comes back on page 1, the tab chosen before.
        await { again.pager?.currentItem == 1 }
    }
}
