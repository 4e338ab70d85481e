/*
 * The reader's popovers, each shown in an activity as the reader hosts them, against the content
 * server stand-in: the helper screens, an article's media gallery, the video player online and
 * offline, the access-expired, error and working notices, the edition-updated and old-article
 * popovers and an image page.
 */
package com.spreedinc.providers.digitalfirstmedia.dailylocalnews

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.sollario.configlib.model.HelperScreen
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.activity.FragmentHolderActivity
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.action.IActionListener
import com.sollario.reader_sdk.component.callbacks.IContentCallback
import com.sollario.reader_sdk.component.content.ContentOptions
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.reader_sdk.component.`object`.content.template.TemplateArticle
import com.sollario.reader_sdk.component.`object`.content.template.TemplatePage
import com.sollario.reader_sdk.component.`object`.content.template.TemplateVideo
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.timessdk.data.model.PublishedEditionsModel
import com.sollario.timessdk.sdk.SdkManager
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentAccessExpired
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentArticleMedia
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentBrightcovePlayer
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentEditionUpdated
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentErrorMessage
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentHelperScreen
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentHelperScreenBrightcovePlayer
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentHelperScreenFinalPage
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentHelperScreens
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentOldArticle
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentWorking
import com.sollario.timessdk.util.PublishedEditionsListener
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
import org.robolectric.shadows.ShadowDialog
import stubs.ContentServer

@RunWith(RobolectricTestRunner::class)
class PopoversTest {
    private lateinit var reader: ReaderManager
    private lateinit var sdk: SdkManager
    private val actions = mutableListOf<Action>()

    @Before
    fun setUp() {
        ContentServer.start()
        reader = startReader()
        sdk = SdkManager(reader)
        SdkManagerInstance.sdkManager = sdk
        await { sdk.isActive }
        reader.actionManager.addObserver(object : IActionListener {
            override fun handleAction(action: Action?): Boolean = action?.let { actions.add(it) } != null
        })
    }

    /** Shows the popover in an activity and lets its loading finish. */
    private fun <T : Fragment> show(fragment: T, args: Bundle = Bundle()): T {
        val activity = Robolectric.buildActivity(FragmentHolderActivity::class.java).setup().get()
        fragment.arguments = args
        activity.showFragment(fragment)
        await { fragment.isResumed }
        return fragment
    }

    private fun <V : View> Fragment.view(id: Int): V = requireView().findViewById(id)

    private fun text(f: Fragment, id: Int) = f.view<TextView>(id).text.toString()

    /** The edition as the reader opens it: its pages are then stored. */
    private fun openEdition(guid: String): ReaderEdition {
        var result: ReaderEdition? = null
        reader.loadReader(null, guid, ContentOptions(), object : IContentCallback<ReaderEdition> {
            override fun complete(content: ReaderEdition) { result = content }
            override fun errorLoading(e: ContentException?) = throw AssertionError(e)
        })
        await { result != null }
        return result!!
    }

    private fun article(guid: String, page: Int) =
        (openEdition(guid).pages!![page] as TemplatePage).articles!!.first() as TemplateArticle

    private fun offline() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(null)
    }

    @Test
    fun helperScreensPageThroughTheConfigsScreensAndTheLastOneEndsThem() {
        openEdition("e-daily-20261103") // the helper video is one the app holds
        val screens = sdk.configModel!!.app!!.helperScreens!!
        val pager = show(FragmentHelperScreens()).galleryView!!
        assertEquals(screens.size, pager.adapter!!.count)
        assertEquals(View.VISIBLE, (pager.parent as View).findViewById<View>(R.id.standalone_dots).visibility)
        val first = (pager.adapter as androidx.fragment.app.FragmentStatePagerAdapter).instantiateItem(pager, 0) as FragmentHelperScreen
        assertEquals(screens[0].title, text(first, R.id.image_title))
        assertEquals(screens[0].portraitImageUrl, first.imageView!!.getTag(com.sollario.reader_sdk.R.id.tag_imageUrl))

        val video = screens.indexOfFirst { it.video != null }
        pager.currentItem = video
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val player = pager.adapter!!.instantiateItem(pager, video) as FragmentHelperScreenBrightcovePlayer
        await { player.videoView?.currentVideo != null }
        assertEquals(screens[video].video!!.getVideoId(), player.videoView!!.currentVideo!!.id)

        pager.currentItem = screens.size - 1
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val last = pager.adapter!!.instantiateItem(pager, screens.size - 1) as FragmentHelperScreenFinalPage
        last.view<View>(R.id.helperScreen_exitButton).performClick()
        assertTrue(actions.any { it.name == Action.ActionName.CLOSE_VIEW && it.origin == "FragmentHelperScreenFinalPage" })
    }

    @Test
    fun articleImageOpensTheMediaGalleryAndClosingFreesTheReader() {
        val article = article("e-daily-20261103", 1)
        val media = show(FragmentArticleMedia(), Bundle().apply {
            putString("currentpageid", "e-daily-20261103-p2")
            putInt("currentpageindex", 1)
        })
        await { media.galleryView?.adapter != null }
        assertEquals(article.getMedia().size, media.galleryView!!.adapter!!.count)
        assertEquals(1, media.galleryView!!.currentItem)

        media.view<View>(R.id.standalone_close).performClick()
        assertTrue(actions.any { it.name == Action.ActionName.CLOSE_VIEW && it.origin == "MEDIA_VIEW" })
        media.parentFragmentManager.beginTransaction().remove(media).commitNow()
        assertTrue(actions.any { it.name == Action.ActionName.BLOCK_READER_TOUCH && it.getParam(Action.ActionParam.FLAG) == false })
    }

    @Test
    fun videoPlaysOnlineAndOfflineShowsThePosterAndTheError() {
        val video = article("e-daily-20261103", 1).videos!!.first() as TemplateVideo
        val args = Bundle().apply { putSerializable("arg_content", video); putBoolean("arg_autoplay", true) }
        val player = show(FragmentBrightcovePlayer(), args)
        await { player.videoView?.isPlaying == true }
        assertEquals(video.getVideoId(), player.videoView!!.currentVideo!!.id)

        offline()
        val offlinePlayer = show(FragmentBrightcovePlayer(), Bundle(args))
        assertNotNull(offlinePlayer.thumbnailView!!.getTag(R.id.tag_imageUrl))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertTrue(offlinePlayer.videoView!!.currentVideo == null)
    }

    @Test
    fun noticesShowTheirTextsAndTheirButtonsCloseThem() {
        val expired = show(FragmentAccessExpired(), Bundle().apply { putString("arg_content", "Expired"); putString("arg_popup", "Renew it") })
        assertEquals("Expired", text(expired, R.id.accessExpired_title))
        assertEquals("Renew it", text(expired, R.id.accessExpired_description))
        expired.view<View>(R.id.accessExpired_okButton).performClick()
        assertTrue(actions.any { it.name == Action.ActionName.CLOSE_VIEW && it.getParam(Action.ActionParam.CUSTOM_VIEW) == "accessExpired" })

        var dismissed: Any? = null
        val error = FragmentErrorMessage().apply {
            delegate = object : FragmentErrorMessage.DismissDelegate {
                override fun onDismissed(originalCaller: Any?) { dismissed = originalCaller }
            }
        }
        show(error, Bundle().apply { putString("arg_content", "Oops"); putString("arg_error", "No edition") })
        assertEquals("Oops", text(error, R.id.working_title))
        assertEquals("No edition", text(error, R.id.error_description))
        error.view<View>(R.id.error_okButton).performClick()
        assertEquals(error, dismissed)

        val working = show(FragmentWorking(), Bundle().apply { putString("arg_content", "Updating…") })
        assertEquals("Updating…", text(working, R.id.working_title))
    }

    @Test
    fun editionUpdatedNamesTheNewerEditionAndUpdatingOpensIt() {
        val app = RuntimeEnvironment.getApplication().getString(R.string.applicationGuid)
        var model: PublishedEditionsModel? = null
        sdk.publishedEditionsManager.fetchEditions(
            app, "dln-account", app, null,
            object : PublishedEditionsListener {
                override fun loaded(m: PublishedEditionsModel?) { model = m }
                override fun failed(e: ContentException) = throw AssertionError(e)
            })
        await { model != null }
        val edition = model!!.editions.first()
        var opened: Any? = null
        val updated = FragmentEditionUpdated().apply {
            delegate = object : FragmentEditionUpdated.DismissDelegate {
                override fun onDismissed(originalCaller: Any?) { opened = originalCaller }
            }
        }
        show(updated, Bundle().apply { putString("arg_edition_id", edition.editionGuid) })
        assertEquals(sdk.formatDate(edition.date), text(updated, R.id.editionUpdated_editionDate))
        assertEquals(edition.image, updated.thumbnail!!.getTag(com.sollario.reader_sdk.R.id.tag_imageUrl))
        updated.view<View>(R.id.editionUpdated_continueButton).performClick()
        assertEquals(null, opened)
        updated.view<View>(R.id.editionUpdated_downloadButton).performClick()
        assertEquals(edition.editionGuid, opened)
    }

    @Test
    fun oldArticleShowsTheStoredPageAndUpdateAsksForItsEdition() {
        openEdition("e-daily-20261103")
        var selected: String? = null
        var closed = false
        val old = FragmentOldArticle().apply {
            listener = object : FragmentOldArticle.Listener {
                override fun onDismiss() { closed = true }
                override fun onClick() { selected = editionId }
            }
        }
        show(old, Bundle().apply { putString("arg_pageId", "e-daily-20261103-p2"); putString("arg_edition_id", "e-daily-20261103") })
        await { old.readerPager?.adapter?.count == 1 }
        assertEquals("e-daily-20261103-p2", old.currentPage!!.id)
        old.view<View>(R.id.oldContent_updateButton).performClick()
        assertEquals("e-daily-20261103", selected)
        old.view<View>(R.id.oldContent_closeButton).performClick()
        assertTrue(closed)
    }

    @Test
    fun imagePageShowsTheZoomableImageWithItsTextsAndReportsAView() {
        val screen = HelperScreen().apply { title = "Swipe"; description = "Swipe to turn pages"; portraitImageUrl = "http://localhost:8765/images/placeholder.png" }
        val page = show(FragmentHelperScreen(), Bundle().apply { putParcelable("arg_content", screen) })
        assertEquals("Swipe", text(page, R.id.image_title))
        assertEquals("Swipe to turn pages", text(page, R.id.image_description))
        assertEquals(screen.portraitImageUrl, page.imageView!!.getTag(com.sollario.reader_sdk.R.id.tag_imageUrl))
        await { page.imageView!!.drawable != null }
        assertTrue(actions.any { it.name == Action.ActionName.PAGE_VIEWED && it.getParam(Action.ActionParam.EVENT_NAME) == "screen.Helper" })
    }
}
