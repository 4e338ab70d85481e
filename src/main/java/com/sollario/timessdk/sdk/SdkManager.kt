/*
 * Entry point of the template-edition SDK: built on the reader manager, it holds the
 * published-editions manager (kept on the user's "download on Wi-Fi only" setting), starts
 * WorkManager for the background downloads, says whether the user is a premium subscriber or an
 * edition is downloaded, lists the published editions for the browsers, deletes all stored data,
 * and formats edition dates for display.
 */
package com.sollario.timessdk.sdk

import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatActivity
import androidx.work.Configuration
import androidx.work.WorkManager
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.content.PSContentManager
import com.sollario.reader_sdk.component.listener.IBrowsable
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.preferences.ReaderPreferences
import com.sollario.reader_sdk.component.threading.PSThreadManager
import com.sollario.timessdk.data.model.PublishedEditionsModel
import com.sollario.timessdk.sdk.published.PublishedEditionsDownloadManager
import com.sollario.timessdk.sdk.published.PublishedEditionsManager
import com.sollario.timessdk.util.PublishedEditionsListener
import com.sollario.utilities.Listeners
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SdkManager(val readerManager: ReaderManager) {

    /** Told the published editions of the app (null when they could not be had). */
    fun interface EditionsLoadListener {
        fun onLoadEditionsComplete(editions: List<IBrowsable>?)
    }

    val publishedEditionsManager = PublishedEditionsManager(readerManager, PublishedEditionsDownloadManager(readerManager))

    /** Keeps the managers on the Wi-Fi-only setting whenever the settings screen changes it. */
    private val settingListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == ReaderPreferences.KEY_DOWNLOAD_WIFI_ONLY) publishedEditionsManager.setRefreshEnabled(isWifiOnly)
    }

    init {
        try {
            WorkManager.initialize(readerManager.applicationContext, Configuration.Builder().build())
        } catch (e: IllegalStateException) {
            // Already initialised by an earlier SdkManager of this process.
        }
        publishedEditionsManager.setRefreshEnabled(isWifiOnly)
        ReaderPreferences.getUserPrefs().registerOnSharedPreferenceChangeListener(settingListener)
    }

    /** The user's "download on Wi-Fi only" setting. */
    val isWifiOnly: Boolean
        get() = ReaderPreferences.getUserPrefs().getBoolean(ReaderPreferences.KEY_DOWNLOAD_WIFI_ONLY, false)

    /** No subscription service answers here: the user is not a premium subscriber. */
    val isPremiumUser: Boolean?
        get() = false

    val scale: Float
        get() = readerManager.applicationContext.resources.displayMetrics.density

    /** A date of the feed (yyyy-MM-dd) for display, e.g. "14 October 2026"; unparsable text as it is. */
    fun formatDate(date: String?): String? {
        val parsed = date?.let { runCatching { SimpleDateFormat(FEED_DATE, Locale.ENGLISH).parse(it) }.getOrNull() } ?: return date
        return SimpleDateFormat(DISPLAY_DATE, Locale.ENGLISH).format(parsed)
    }

    fun formatEpochDate(epochPubDate: Long): String? = SimpleDateFormat(DISPLAY_DATE, Locale.ENGLISH).format(Date(epochPubDate))

    /** The app's published editions (account and application of the resources) for the editions browser. */
    fun loadSettings(listener: EditionsLoadListener) {
        val context = readerManager.applicationContext
        val applicationGuid = context.getString(R.string.applicationGuid)
        publishedEditionsManager.fetchEditions(applicationGuid, context.getString(R.string.accountGuid), applicationGuid, null,
            object : PublishedEditionsListener {
                override fun loaded(model: PublishedEditionsModel?) = listener.onLoadEditionsComplete(model?.editions)

                override fun failed(e: ContentException) = listener.onLoadEditionsComplete(null)
            })
    }

    /** Whether the edition is downloaded (kept in the local store). */
    fun isEditionDownloaded(editionGuid: String?): Boolean =
        editionGuid != null && (readerManager.contentManager as? PSContentManager)?.store?.isDownloaded(editionGuid) == true

    /** The publication's published editions of the application's feed (null when it could not be had). */
    fun downloadPreviewEditions(publicationId: String?, applicationGuid: String?, accountGuid: String?, callback: (List<IBrowsable>?) -> Unit) {
        publishedEditionsManager.fetchEditions(applicationGuid, accountGuid, applicationGuid, null, object : PublishedEditionsListener {
            override fun loaded(model: PublishedEditionsModel?) =
                callback(model?.firstOrNull { it.publicationGuid == publicationId }?.editions?.filterNotNull())

            override fun failed(e: ContentException) = callback(null)
        })
    }

    /** Deletes every stored edition, page, bookmark and edition file, then tells the callback. */
    fun deleteData(activity: AppCompatActivity, callback: Listeners.CompleteFailedListener) {
        val content = readerManager.contentManager as PSContentManager
        PSThreadManager.getInstance().submit {
            val deleted = runCatching {
                content.requestQueue.cancelAll { true }
                content.store.deleteAll()
                File(activity.filesDir, "editions").deleteRecursively()
            }.isSuccess
            PSThreadManager.getInstance().submitOnUiThread {
                publishedEditionsManager.downloadedCollections?.clear()
                if (deleted) callback.complete() else callback.failed()
            }
        }
    }

    companion object {
        const val FEED_DATE = "yyyy-MM-dd"
        const val DISPLAY_DATE = "d MMMM yyyy"
    }
}
