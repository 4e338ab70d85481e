/*
 * Edition downloads and the editions browsers, against the content server stand-in: the
 * launcher's Download keeps an edition on the device and tells the app; a published edition's
 * download keeps its page images where sharing reads them; the template reader's and
 * the published reader's editions browsers list the app's editions.
 */
package com.spreedinc.providers.digitalfirstmedia.dailylocalnews

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.action.IActionListener
import com.sollario.reader_sdk.component.content.PSContentManager
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.reader_sdk.component.`object`.content.template.TemplateEdition
import com.sollario.reader_sdk.fragment.reader.PSReader
import com.sollario.readerui.fragment.LauncherHandler
import com.sollario.readerui.fragment.MainActivity
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.timessdk.data.model.PublishedEditionsModel
import com.sollario.timessdk.sdk.SdkManager
import com.sollario.timessdk.util.PublishedEditionsListener
import com.sollario.timessdk.ui.activity.PublishedEditionReaderActivity
import com.sollario.timessdk.ui.activity.TemplateReaderActivity
import com.sollario.timessdk.ui.fragment.reader.contentbrowser.EditionsBrowserFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import stubs.ContentServer
import java.net.URL

/**
 * Each test starts the content server and a reader from setUp, and works against that reader's
 * content, action and cache managers.
 */
@RunWith(RobolectricTestRunner::class)
class EditionDownloadsTest {
    /**
     * Reader from startReader in setUp; every test reads its managers, and the SdkManager
     * instances built below wrap it.
     */
    private lateinit var manager: ReaderManager

    @Before
    fun setUp() {
        // The server is started before the reader, so the reader's first requests have something
        // to answer them.
        ContentServer.start()
        manager = startReader()
    }

    @Test
    fun launchersDownloadKeepsTheEditionAndTellsTheApp() {
        val heard = mutableListOf<Action>()
        // Collects every action the reader's action manager passes on, so the test can wait for
        // the download's end and then read its parameters.
        manager.actionManager.addObserver(object : IActionListener {
            // MutableList.add always returns true, so the listener always reports the action as
            // handled; a null action fails on the !!.
            override fun handleAction(action: Action?): Boolean = heard.add(action!!)
        })
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val edition = ReaderEdition().apply { setEditionGuid("e-daily-20261103"); name = "Daily Local News" }
        // The dialog this opens becomes the latest AlertDialog, and its neutral button, clicked on
        // the next line, is the Download choice.
        LauncherHandler(activity).openEditionDialog(null, 0, edition, true)
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()

        val store = (manager.contentManager as PSContentManager).store
        // The store is checked only after DOWNLOAD_EDITION_FINISHED has been heard, because the
        // click only starts the download.
        await { heard.any { it.name == Action.ActionName.DOWNLOAD_EDITION_FINISHED } }
        assertTrue(store.isDownloaded("e-daily-20261103"))
        assertEquals(5, store.getPages("e-daily-20261103").size)
        // Takes the last finished action, so an earlier finished action for another edition cannot
        // satisfy the check; params!! fails if the action has no parameters.
        assertEquals("e-daily-20261103", heard.last { it.name == Action.ActionName.DOWNLOAD_EDITION_FINISHED }
            .params!![Action.ActionParam.EDITION_GUID])
    }

    /**
     * T is bounded by TemplateReaderActivity, so PublishedEditionReaderActivity is accepted as a
     * subclass and both expose reader and openEditionsBrowser; the result is the page ids in the
     * order the browser holds them.
     */
    private fun <T : TemplateReaderActivity> browserIds(cls: Class<T>): List<String?> {
        val sdk = SdkManager(manager)
        // The new SdkManager is made the shared instance and its config awaited before any
        // activity is built, so the activity starts with that config already loaded.
        SdkManagerInstance.sdkManager = sdk
        await { sdk.configModel != null }
        val intent = Intent(RuntimeEnvironment.getApplication(), cls).putExtra(PSReader.ARG_EDITION_GUID, "e-daily-20261014")
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        // The browser is opened only once the template reader shows a page; a reader of another
        // type leaves the cast null and the wait continues.
        await { (activity.reader as? com.sollario.timessdk.ui.fragment.reader.TemplateReader)?.currentPage != null }
        activity.openEditionsBrowser("Editions")
        // Looked up on each call because the browser fragment is added after openEditionsBrowser
        // returns; until then this gives null.
        fun browser() = activity.supportFragmentManager.fragments.filterIsInstance<EditionsBrowserFragment>().firstOrNull()
        await { browser()?.pages?.isNotEmpty() == true }
        return browser()!!.pages.map { it.id }
    }

    @Test
    fun templateReadersEditionsBrowserListsThePublicationsEditions() {
        // The exact list is checked, so both order (newest first here) and count matter.
        assertEquals(listOf("e-daily-20261205", "e-daily-20261128", "e-daily-20261103", "e-daily-20261014"),
            browserIds(TemplateReaderActivity::class.java))
    }

    @Test
    fun publishedReadersEditionsBrowserListsTheAppsEditions() {
        // Only membership is checked for the published reader, so its order and any further
        // editions do not affect the result.
        assertTrue(browserIds(PublishedEditionReaderActivity::class.java).containsAll(listOf("e-daily-20261205", "e-daily-20261014")))
    }

    @Test
    fun publishedDownloadKeepsThePageImagesWhereSharingReadsThem() {
        val sdk = SdkManager(manager)
        SdkManagerInstance.sdkManager = sdk
        val published = sdk.publishedEditionsManager
        val app = RuntimeEnvironment.getApplication().getString(R.string.applicationGuid)
        var model: PublishedEditionsModel? = null
        // A failed fetch is turned into an AssertionError inside the callback rather than leaving
        // the wait below to run on with a null model.
        published.fetchEditions(app, "dln-account", app, null, object : PublishedEditionsListener {
            override fun loaded(loaded: PublishedEditionsModel?) { model = loaded }
            override fun failed(e: ContentException) = throw AssertionError(e)
        })
        await { model != null }
        // Fails with a NullPointerException if the fetched model has no edition with this guid.
        val edition = published.findEditionByGuid("e-daily-20261205", model)!!
        var done: TemplateEdition? = null
        // The callback hands over the downloaded TemplateEdition, whose first page image URL is
        // used below.
        published.downloadEdition(edition, { done = it }, null, false)
        await { done != null }

        // A page image is cached under the persistent folder for this publication, edition and
        // template, keyed by the cache manager's hashed name of its URL; the same key is built on
        // both reads below.
        val folder = manager.pathManager.getPersistentDirFor(edition.publicationGuid, edition.editionGuid, edition.templateGuid)
        val url = done!!.pages!![0]!!.image
        // The completion callback is not taken to mean the image is on disk, so the test waits
        // until the cached file can be read.
        await { manager.cacheManager.getCachedBytesFromDisk(folder + manager.cacheManager.getHashedName(url), false) != null }
        // The image is fetched again straight from its URL and must match the cached file byte for
        // byte.
        val png = URL(url).readBytes()
        assertTrue(png.contentEquals(manager.cacheManager.getCachedBytesFromDisk(folder + manager.cacheManager.getHashedName(url), false)))
    }
}
