/*
 * The reader's popovers, opened over the template reader by the custom-view actions, calls and
 * access checks that open them, against the content server stand-in: the helper screens, an
 * article's media gallery with its video and image pages, the access-expired, error and working
 * notices, the edition-updated and old-article popovers.
 */
package com.spreedinc.providers.digitalfirstmedia.dailylocalnews

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.action.IActionListener
import com.sollario.reader_sdk.component.`object`.content.template.TemplateArticle
import com.sollario.reader_sdk.component.`object`.content.template.TemplateImage
import com.sollario.reader_sdk.component.`object`.content.template.TemplatePage
import com.sollario.reader_sdk.component.`object`.content.template.TemplateVideo
import com.sollario.reader_sdk.component.preferences.ReaderPreferences
import com.sollario.reader_sdk.fragment.reader.PSReader
import com.sollario.timessdk.sdk.SdkManager
import com.sollario.timessdk.ui.activity.PublishedEditionReaderActivity
import com.sollario.timessdk.ui.activity.TemplateReaderActivity
import com.sollario.timessdk.ui.fragment.reader.TemplateReader
import com.sollario.timessdk.ui.fragment.reader.content.TemplatePageFragment
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentAccessExpired
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentArticleMedia
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentBrightcovePlayer
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentEditionUpdated
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentErrorMessage
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentHelperScreen
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentHelperScreenBrightcovePlayer
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentHelperScreenFinalPage
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentHelperScreens
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentImage
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentOldArticle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
    /**
     * Every non-null action the observer saw, in order. Tests search it for the BLOCK_READER_TOUCH
     * and PAGE_VIEWED actions that the popovers send.
     */
    private val actions = mutableListOf<Action>()
    /**
     * The edition every reader here is opened on; "$guid-p2" below names one of its pages.
     */
    private val guid = "e-daily-20261103"

    @Before
    fun setUp() {
        ContentServer.start()
        sdk = startSdk()
        reader = sdk.readerManager!!
        // Marks the tutorial as shown so the helper screens do not cover the reader on open; the
        // helper test removes the key again. commit() writes synchronously, so the value is in
        // place before any reader opens.
        ReaderPreferences.getUserPrefs().edit().putBoolean("shownTutorial", true).commit()
        reader.actionManager.addObserver(object : IActionListener {
            // add on a list returns true, so the observer returns false for every non-null action
            // and true only for null.
            override fun handleAction(action: Action?): Boolean = action?.let { actions.add(it) } == null
        })
    }

    /** The template reader (or the published-edition reader) on the edition, as the app opens it. */
    private fun open(cls: Class<out TemplateReaderActivity> = TemplateReaderActivity::class.java): TemplateReaderActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), cls).putExtra(PSReader.ARG_EDITION_GUID, guid)
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        // The wait covers both reader kinds. For TemplateReaderActivity the as? cast gives null,
        // and null != true, so only the current-page check applies; the published reader also has
        // to hide its loading screen.
        await { (activity.reader as? TemplateReader)?.currentPage != null && (activity as? PublishedEditionReaderActivity)?.loadingScreenShown != true }
        return activity
    }

    /** The popover shown (one removed but still on the back stack is not). */
    private fun popover(activity: TemplateReaderActivity): Fragment? {
        // Idling the main looper first runs pending fragment transactions, so the container shows
        // the latest show or remove.
        shadowOf(Looper.getMainLooper()).idle()
        // A removed fragment kept on the back stack can still be found by id; isAdded filters it
        // out.
        return activity.supportFragmentManager.findFragmentById(R.id.popoverContainer)?.takeIf { it.isAdded }
    }

    /** The custom-view action that a page or a bar item sends to open a popover. */
    private fun customView(activity: TemplateReaderActivity, name: String, vararg params: Pair<Action.ActionParam, Any?>): Fragment? {
        // The CUSTOM_VIEW param holds the popover name, such as "helper", "editionUpdate" or
        // "oldContent".
        val action = Action(Action.ActionName.OPEN_CUSTOM_VIEW, "page").addParam(Action.ActionParam.CUSTOM_VIEW, name)
        // Extra params, such as EDITION_GUID and PAGE_GUID, are added after the name.
        params.forEach { action.addParam(it.first, it.second) }
        reader.actionManager.notify(action)
        return popover(activity)
    }

    private fun <V : View> Fragment.view(id: Int): V = requireView().findViewById(id)

    private fun text(f: Fragment, id: Int) = f.view<TextView>(id).text.toString()

    /**
     * The first article on the second page (index 1), which is the page gallery() moves to. Any of
     * the casts fails if the content has another shape.
     */
    private fun article(activity: TemplateReaderActivity) =
        ((activity.reader as TemplateReader).pageCollection!!.pages!![1] as TemplatePage).articles!!.first() as TemplateArticle

    /** Taps the item's picture in the article on page 2, as a reader does: the media gallery opens. */
    private fun gallery(activity: TemplateReaderActivity, item: Int): FragmentArticleMedia {
        val reader = activity.reader as TemplateReader
        // Moves to index 1 so that the page fragment holding the article exists.
        reader.goToIndex(1)
        val pictures = mutableListOf<View>()
        // The page fragment and its views appear asynchronously, so the lookup is retried until
        // clickable pictures are found.
        await {
            (reader.mPagesAdapter.getExistingFragment(1) as? TemplatePageFragment)?.view?.let { pictures.addAll(clickable(it)) }
            pictures.isNotEmpty()
        }
        val article = article(activity)
        // The pictures are taken to be in the order images then videos. The tapped view is the
        // position of getMedia()[item] in that list: with two images and one video, tapping the
        // video picks index 2, the third picture.
        pictures[(article.images.orEmpty() + article.videos.orEmpty()).indexOf(article.getMedia()[item])].performClick()
        val media = popover(activity) as FragmentArticleMedia
        // The gallery's pager gets its adapter asynchronously; the tests below need it before they
        // read pages.
        await { media.galleryView?.adapter != null }
        return media
    }

    /**
     * Depth-first walk that collects ImageViews with click listeners in child order. Views of any
     * other kind add nothing.
     */
    private fun clickable(view: View): List<View> = when {
        view is ImageView && view.hasOnClickListeners() -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { clickable(view.getChildAt(it)) }
        else -> listOf()
    }

    /**
     * instantiateItem returns the pager's fragment for a position, creating it if needed. The
     * unchecked cast lets the caller name the expected fragment class, and a wrong class shows up
     * as ClassCastException where the result is used.
     */
    private fun <T : Fragment> page(media: FragmentArticleMedia, item: Int): T {
        val pager = media.galleryView!!
        @Suppress("UNCHECKED_CAST")
        return pager.adapter!!.instantiateItem(pager, item) as T
    }

    @Test
    fun helperScreensShowOnceThenFromTheItemPageThroughTheConfigsScreensAndTheLastOneEndsThem() {
        // Removes the flag so this open shows the helper screens.
        ReaderPreferences.getUserPrefs().edit().remove("shownTutorial").commit()
        val activity = open()
        val screens = sdk.configModel!!.app!!.helperScreens!!
        // The helper screens are the popover right after the reader opens.
        val pager = (popover(activity) as FragmentHelperScreens).galleryView!!
        assertEquals(screens.size, pager.adapter!!.count)
        assertEquals(View.VISIBLE, (pager.parent as View).findViewById<View>(R.id.standalone_dots).visibility)
        val first = pager.adapter!!.instantiateItem(pager, 0) as FragmentHelperScreen
        assertEquals(screens[0].title, text(first, R.id.image_title))
        assertEquals(screens[0].description, text(first, R.id.image_description))
        // The image URL is read from the view tag rather than from a loaded bitmap.
        assertEquals(screens[0].portraitImageUrl, first.imageView!!.getTag(com.sollario.reader_sdk.R.id.tag_imageUrl))

        val video = screens.indexOfFirst { it.video != null }
        // Setting the current item and idling the looper lets the pager create the page with the
        // video.
        pager.currentItem = video
        shadowOf(Looper.getMainLooper()).idle()
        val player = pager.adapter!!.instantiateItem(pager, video) as FragmentHelperScreenBrightcovePlayer
        // The player loads its video asynchronously.
        await { player.videoView?.currentVideo != null }
        assertEquals(screens[video].video!!.getVideoId(), player.videoView!!.currentVideo!!.id)

        pager.currentItem = screens.size - 1
        shadowOf(Looper.getMainLooper()).idle()
        val last = pager.adapter!!.instantiateItem(pager, screens.size - 1) as FragmentHelperScreenFinalPage
        last.view<View>(R.id.helperScreen_exitButton).performClick()
        // The exit button on the final screen removes the popover but leaves the reader open.
        assertNull(popover(activity))
        assertFalse(activity.isFinishing)

        // A second reader opens without the helper screens, which shows they appear only once.
        assertNull(popover(open()))
        // The "helper" custom view can still reopen them on demand.
        assertTrue(customView(activity, "helper") is FragmentHelperScreens)
    }

    @Test
    fun articleImageOpensTheMediaGalleryAndClosingFreesTheReader() {
        val activity = open()
        val media = gallery(activity, 1)
        assertEquals(article(activity).getMedia().size, media.galleryView!!.adapter!!.count)
        // The gallery opens on the tapped item, here item 1.
        assertEquals(1, media.galleryView!!.currentItem)

        media.view<View>(R.id.standalone_close).performClick()
        assertNull(popover(activity))
        assertFalse(activity.isFinishing)
        // Closing the gallery sends BLOCK_READER_TOUCH with FLAG false, which releases the reader.
        assertTrue(actions.any { it.name == Action.ActionName.BLOCK_READER_TOUCH && it.getParam(Action.ActionParam.FLAG) == false })
    }

    @Test
    fun videoInTheGalleryPlaysOnlineAndOfflineShowsThePosterAndTheError() {
        val activity = open()
        // The index of the article's first video within getMedia().
        val video = article(activity).getMedia().indexOfFirst { it is TemplateVideo }
        val player = page<FragmentBrightcovePlayer>(gallery(activity, video), video)
        await { player.videoView?.currentVideo != null }
        assertEquals((article(activity).getMedia()[video] as TemplateVideo).getVideoId(), player.videoView!!.currentVideo!!.id)
        // Back closes the gallery so that it can be opened again while offline.
        activity.onBackPressed()

        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes the device offline for the second gallery.
        shadowOf(cm).setActiveNetworkInfo(null)
        val offline = page<FragmentBrightcovePlayer>(gallery(activity, video), video)
        shadowOf(Looper.getMainLooper()).idle()
        // Offline, the player still shows the poster image, whose URL is in the thumbnail's tag.
        assertNotNull(offline.thumbnailView!!.getTag(R.id.tag_imageUrl))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The negative button dismisses the error dialog, and no video gets loaded.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertNull(offline.videoView!!.currentVideo)
    }

    @Test
    fun noticesShowTheirTextsAndTheirButtonsCloseThem() {
        val activity = open()
        // An access-check failure with null arguments is enough to open the access-expired
        // popover.
        reader.securityManager.notifyAccessCheckFailure(null, null)
        val expired = popover(activity) as FragmentAccessExpired
        expired.view<View>(R.id.accessExpired_okButton).performClick()
        assertNull(popover(activity))

        activity.showErrorMessage("Oops", "No edition")
        val error = popover(activity) as FragmentErrorMessage
        assertEquals("Oops", text(error, R.id.working_title))
        assertEquals("No edition", text(error, R.id.error_description))
        error.view<View>(R.id.error_okButton).performClick()
        assertNull(popover(activity))

        activity.showWorkingDialog("Updating…")
        assertEquals("Updating…", text(popover(activity)!!, R.id.working_title))
        // A LOGIN_FAILED action also removes the working notice.
        reader.actionManager.notify(Action(Action.ActionName.LOGIN_FAILED, "account"))
        assertNull(popover(activity))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun editionUpdatedNamesTheNewerEditionClosingDismissesAndUpdatingReloadsIt() {
        // Fetches the feed first; findEditionByGuid below looks the edition up in it.
        fetchPublishedEditions(sdk)
        val activity = open(PublishedEditionReaderActivity::class.java)
        val edition = sdk.publishedEditionsManager.findEditionByGuid(guid, sdk.publishedEditionsManager.findEditionsModel())!!
        val updated = customView(activity, "editionUpdate", Action.ActionParam.EDITION_GUID to guid) as FragmentEditionUpdated
        // The popover shows the edition date in sdk.formatDate's format and the edition image from
        // the feed.
        assertEquals(sdk.formatDate(edition.date), text(updated, R.id.editionUpdated_editionDate))
        assertEquals(edition.image, updated.thumbnail!!.getTag(com.sollario.reader_sdk.R.id.tag_imageUrl))
        updated.view<View>(R.id.editionUpdated_continueButton).performClick()
        assertNull(popover(activity))
        // Continuing also hides the touch blocker, so the reader takes touches again.
        assertEquals(View.GONE, activity.touchBlocker!!.visibility)

        // The current page collection is kept by identity to detect a reload.
        val before = activity.reader.pageCollection
        val again = customView(activity, "editionUpdate", Action.ActionParam.EDITION_GUID to guid) as FragmentEditionUpdated
        again.view<View>(R.id.editionUpdated_downloadButton).performClick()
        // A reload counts only when a different collection object (!==) for the same edition guid
        // is present.
        await { activity.reader?.pageCollection.let { it != null && it !== before && it.editionGuid == guid } }
        assertFalse(popover(activity) is FragmentEditionUpdated)
    }

    @Test
    fun oldArticleShowsTheStoredPageCloseDismissesAndUpdateReloadsTheEdition() {
        fetchPublishedEditions(sdk)
        val activity = open(PublishedEditionReaderActivity::class.java)
        val args = arrayOf(Action.ActionParam.EDITION_GUID to guid, Action.ActionParam.PAGE_GUID to "$guid-p2")
        val old = customView(activity, "oldContent", *args) as FragmentOldArticle
        // The old-article popover's pager holds just the stored page.
        await { old.readerPager?.adapter?.count == 1 }
        assertEquals("$guid-p2", old.currentPage!!.id)
        old.view<View>(R.id.oldContent_closeButton).performClick()
        assertNull(popover(activity))

        val before = activity.reader.pageCollection
        (customView(activity, "oldContent", *args) as FragmentOldArticle).view<View>(R.id.oldContent_updateButton).performClick()
        await { activity.reader?.pageCollection.let { it != null && it !== before && it.editionGuid == guid } }
        assertFalse(popover(activity) is FragmentOldArticle)
    }

    @Test
    fun imageInTheGalleryShowsTheZoomableImageAndReportsAView() {
        val activity = open()
        val item = article(activity).getMedia().indexOfFirst { it is TemplateImage }
        val image = article(activity).getMedia()[item] as TemplateImage
        val page = page<FragmentImage>(gallery(activity, item), item)
        await { page.imageView?.drawable != null }
        // The zoomable view shows the full image, or imageSmall when image is null.
        assertEquals(image.image ?: image.imageSmall, page.imageView!!.getTag(com.sollario.reader_sdk.R.id.tag_imageUrl))
        // Showing the image sends PAGE_VIEWED with that image as CONTENT.
        assertTrue(actions.any { it.name == Action.ActionName.PAGE_VIEWED && (it.getParam(Action.ActionParam.CONTENT) as? TemplateImage)?.id == image.id })
    }
}
