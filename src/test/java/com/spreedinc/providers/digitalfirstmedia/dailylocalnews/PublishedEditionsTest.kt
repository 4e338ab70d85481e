/*
 * The template-edition SDK against the content server stand-in: the published-editions feed
 * (cached, refetched, offline), edition downloads one at a time (also when another edition is
 * removed), the Wi-Fi-only refusal, edition records in files (also the older layout), deleting a
 * download, the background download through WorkManager and loading a downloaded edition's
 * contents.
 */
package com.spreedinc.providers.digitalfirstmedia.dailylocalnews

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import androidx.work.WorkInfo
import androidx.work.impl.WorkManagerImpl
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.content.PSContentManager
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.template.TemplateEdition
import com.sollario.reader_sdk.component.preferences.ReaderPreferences
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.timessdk.data.model.LegacyPubEdition
import com.sollario.timessdk.data.model.PublishedEdition
import com.sollario.timessdk.data.model.PublishedEditionsModel
import com.sollario.timessdk.sdk.SdkManager
import com.sollario.timessdk.sdk.published.PublishedEditionsManager
import com.sollario.timessdk.util.IPublishedEditionListener
import com.sollario.timessdk.util.ITemplateEditionListener
import com.sollario.timessdk.util.PublishedEditionsListener
import com.sollario.utilities.Listeners
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.ContentServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

@RunWith(RobolectricTestRunner::class)
class PublishedEditionsTest {
    /**
     * Used both as the feed's app arguments and as the key into lastUpdateTimes.
     */
    private val app = "dailylocalnews"
    private lateinit var reader: ReaderManager
    private lateinit var manager: PublishedEditionsManager
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        ContentServer.start()
        reader = startReader()
        // The manager is taken from the globally registered SdkManager; the offline test replaces
        // both to start without in-memory state.
        SdkManagerInstance.sdkManager = SdkManager(reader)
        manager = SdkManagerInstance.sdkManager!!.publishedEditionsManager
    }

    /**
     * A null type leaves no active network, which makes the device offline. Any other type, such
     * as TYPE_MOBILE, installs a connected NetworkInfo of that type.
     */
    private fun network(type: Int?) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(type?.let {
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED)
        })
    }

    /** Every model the listener is told, in order. */
    private fun fetch(): MutableList<PublishedEditionsModel?> {
        // Returns the list at once. When the feed is cached the model is already in it, as the
        // single() without a wait shows; otherwise callers wait for entries.
        val heard = mutableListOf<PublishedEditionsModel?>()
        manager.fetchEditions(app, "dln-account", app, null, object : PublishedEditionsListener {
            override fun loaded(model: PublishedEditionsModel?) { heard.add(model) }
            // Any feed failure throws AssertionError and so fails the test.
            override fun failed(e: ContentException) = throw AssertionError(e)
        })
        return heard
    }

    private fun edition(guid: String): PublishedEdition {
        // Uses the first model heard, either a cached one or a fresh one.
        val model = fetch().also { heard -> await { heard.isNotEmpty() } }.first()
        return manager.findEditionByGuid(guid, model)!!
    }

    private fun download(edition: PublishedEdition): TemplateEdition {
        var done: TemplateEdition? = null
        // The lambda is the completion listener; the test waits until it has set done.
        manager.downloadEdition(edition, { done = it }, null, false)
        await { done != null }
        return done!!
    }

    @Test
    fun feedIsFetchedCachedForAnHourRefetchedAfterAndReadOfflineFromTheCache() {
        val first = fetch().also { heard -> await { heard.isNotEmpty() } }.single()!!
        assertEquals(listOf("e-daily-20261205", "e-daily-20261128", "e-daily-20261103", "e-daily-20261014"),
            first.editions.map { it.editionGuid })
        // Only the newest edition is not archived.
        assertEquals(listOf(false, true, true, true), first.editions.map { it.isArchived })
        // Within the hour a second fetch hands back the same model object right away.
        assertSame(first, fetch().single())

        // 61 * 60 * 1000 = 3,660,000 ms, just past an hour, so the next fetch reports the cached
        // model and then a newly fetched one.
        manager.lastUpdateTimes[app] = System.currentTimeMillis() - 61 * 60 * 1000L
        val again = fetch().also { heard -> await { heard.size == 2 } }
        assertSame(first, again[0])
        assertNotSame(first, again[1])

        network(null)
        // A new SdkManager drops the manager's in-memory state, so offline the four editions must
        // come from the cache the first manager left.
        SdkManagerInstance.sdkManager = SdkManager(reader)
        manager = SdkManagerInstance.sdkManager!!.publishedEditionsManager
        assertEquals(4, fetch().also { heard -> await { heard.isNotEmpty() } }.single()!!.editions.size)
    }

    @Test
    fun downloadsRunOneAtATimeInOrderAndARemovedEditionIsCancelled() {
        val editions = listOf("e-daily-20261014", "e-daily-20261103", "e-daily-20261128").map { edition(it) }
        val heard = mutableListOf<String>()
        editions.forEach { edition ->
            manager.downloadEdition(edition, object : IPublishedEditionListener {
                override fun progress(editionGuid: String?, progress: Int, max: Int) { heard.add("$progress/$max ${edition.editionGuid}") }
                override fun downloaded(edition: TemplateEdition?) { heard.add("done ${edition?.editionGuid}") }
            }, null, false)
        }
        // The first request becomes current at once; the other two wait in the queue.
        assertEquals(editions[0].editionGuid, manager.downloadManager.currentEdition?.editionGuid)
        // Removing the running edition cancels it, and the next queued edition starts.
        manager.downloadManager.removeEdition(editions[0], false, true)
        assertEquals(editions[1].editionGuid, manager.downloadManager.currentEdition?.editionGuid)
        await { heard.contains("done e-daily-20261128") }
        // The cancelled edition reports only 0/1 and never "done". Each of the other two reports
        // 0/1, 1/1 and done, in queue order.
        assertEquals(listOf("0/1 e-daily-20261014", "0/1 e-daily-20261103", "1/1 e-daily-20261103", "done e-daily-20261103",
            "0/1 e-daily-20261128", "1/1 e-daily-20261128", "done e-daily-20261128"), heard)
        assertTrue(manager.getTemplateEdition(editions[1].publishedGuid)!!.isDownloaded)
    }

    @Test
    fun removingAnotherEditionKeepsTheRunningDownloadCurrentAndALaterRequestQueued() {
        val (running, removed, later) = listOf("e-daily-20261014", "e-daily-20261103", "e-daily-20261128").map { edition(it) }
        manager.downloadEdition(running, null, null, false)
        // The removed edition was never requested, so removing it leaves the running download
        // alone.
        manager.downloadManager.removeEdition(removed, false, true)
        manager.downloadEdition(later, null, null, false)
        assertEquals(running.editionGuid, manager.downloadManager.currentEdition?.editionGuid)
        // The later request waits in editionQueue behind the running one.
        assertEquals(listOf(later.editionGuid), manager.downloadManager.editionQueue.map { it.editionGuid })
    }

    @Test
    fun wifiOnlyDownloadWithoutWifiIsRefusedWithTheReadersMessage() {
        val edition = edition("e-daily-20261014")
        ReaderPreferences.getUserPrefs().edit().putBoolean(ReaderPreferences.KEY_DOWNLOAD_WIFI_ONLY, true).commit()
        // Mobile data with the Wi-Fi-only preference on should refuse the download.
        network(ConnectivityManager.TYPE_MOBILE)
        var failure: ContentException? = null
        manager.downloadEdition(edition, object : IPublishedEditionListener {
            override fun downloaded(edition: TemplateEdition?) = throw AssertionError("downloaded")
            override fun failed(e: ContentException) { failure = e }
        }, null, false)
        await { failure != null }
        assertTrue(failure!!.message.contains(context.getString(R.string.error_opening_wifiOnly)))
        // A refused download never becomes current.
        assertNull(manager.downloadManager.currentEdition)
    }

    @Test
    fun editionRecordIsSavedAndReadBackAlsoFromTheOlderLayout() {
        val edition = edition("e-daily-20261103")
        manager.saveEditionToFile(edition, "saved")
        assertEquals(edition.publishedGuid, manager.loadEditionFromFile("saved")!!.publishedGuid)

        // A record in the older class, filled positionally; only the title, both guids and the
        // page count are checked below.
        val legacy = LegacyPubEdition("Old title", "2025-01-02", "2 January 2025", "", "e-old", "dln-daily", "Daily Local News",
            "", "", 7, true, true, "", "", "", "en", "e-old@1", "2025-01-02", "2025-01-02", "", 10L, "1", "template",
            File("/old/path"), 1735776000000L, "news", null)
        val bytes = ByteArrayOutputStream().also { out -> ObjectOutputStream(out).use { it.writeObject(legacy) } }.toByteArray()
        // ISO-8859-1 maps every byte to one character and back, so the bytes survive.
        // "LegacyPubEdition" and "PublishedEdition" both have 16 characters, so the
        // length-prefixed class name in the stream stays valid, now naming PublishedEdition with
        // the older field layout.
        val written = String(bytes, Charsets.ISO_8859_1).replace("LegacyPubEdition", "PublishedEdition").toByteArray(Charsets.ISO_8859_1)
        // Written under the name that loadEditionFromFile reads.
        context.getFileStreamPath("legacy").writeBytes(written)

        val read = manager.loadEditionFromFile("legacy")!!
        assertEquals(listOf("Old title", "e-old", "e-old@1", 7), listOf(read.title, read.editionGuid, read.publishedGuid, read.pageCount))
        // After loading, the file is expected to read back directly as a current PublishedEdition.
        val rewritten = ObjectInputStream(context.getFileStreamPath("legacy").inputStream()).use { it.readObject() }
        assertEquals("e-old", (rewritten as PublishedEdition).editionGuid)
    }

    @Test
    fun deletedEditionLeavesTheStoreAndTheDownloadedList() {
        // Asks the manager for the downloaded editions, waits for the model and returns their
        // guids in order.
        fun downloaded(): List<String> {
            var model: PublishedEditionsModel? = null
            manager.updateDownloadedEditions(app, object : PublishedEditionsListener {
                override fun loaded(loaded: PublishedEditionsModel?) { model = loaded }
                override fun failed(e: ContentException) = throw AssertionError(e)
            })
            await { model != null }
            return model!!.editions.map { it.editionGuid }
        }
        val edition = edition("e-daily-20261128")
        download(edition)
        assertEquals(listOf("e-daily-20261128"), downloaded())

        var completed: Boolean? = null
        manager.deleteEditionByGuid(context, edition.publishedGuid, object : Listeners.CompleteFailedListener {
            override fun complete() { completed = true }
            override fun failed() { completed = false }
        })
        await { completed != null }
        assertTrue(completed!!)
        // Deleting removes the edition's JSON from the store and the manager's template edition.
        assertNull((reader.contentManager as PSContentManager).store.getEditionJson("e-daily-20261128"))
        assertNull(manager.getTemplateEdition(edition.publishedGuid))
        assertEquals(emptyList<String>(), downloaded())
    }

    @Test
    fun backgroundDownloadRefreshesTheListThenDownloadsAndASecondSchedulingReplacesTheFirst() {
        // Fetches the feed before scheduling, so the editions are known.
        edition("e-daily-20261205")
        val workManager = WorkManagerImpl.getInstance(context)
        // WorkManager's network constraint wants a validated network (of the context it was started with).
        val cm = workManager.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Marks the active network as validated, so work with a network constraint can run.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        manager.scheduleBackgroundDownload(context, "e-daily-20261014")
        // The second scheduling replaces the first, so only the 20261205 edition ends up
        // downloaded.
        manager.scheduleBackgroundDownload(context, "e-daily-20261205")
        fun states() = workManager.getWorkInfosByTag("bgDownload").get().map { it.state }
        // At least four tagged works exist in all: two succeed and two are cancelled, since each
        // scheduling adds a list refresh and a download and the first pair is cancelled.
        await(30) { states().count { it == WorkInfo.State.SUCCEEDED } == 2 }
        assertEquals(2, states().count { it == WorkInfo.State.CANCELLED })
        val store = (reader.contentManager as PSContentManager).store
        assertTrue(store.isDownloaded("e-daily-20261205"))
        assertFalse(store.isDownloaded("e-daily-20261014"))
    }

    @Test
    fun downloadedEditionsContentsLoadForTheReader() {
        val edition = edition("e-daily-20261014")
        download(edition)
        var loaded: TemplateEdition? = null
        // The lambda is the single method of ITemplateEditionListener and receives the loaded
        // edition.
        manager.loadEditionContentsAsync(edition, ITemplateEditionListener { loaded = it })
        await { loaded != null }
        assertEquals(5, loaded!!.pages.size)
        // Sections are listed in edition order.
        assertEquals(listOf("News", "Business", "Notices"), loaded!!.templateSections.map { it.name })
        // getEditionContents hands back the same edition object the asynchronous load delivered.
        assertSame(loaded, manager.getEditionContents("e-daily-20261014")!!.edition)
    }
}
