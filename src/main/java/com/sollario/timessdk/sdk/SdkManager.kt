/*
 * Entry point of the template-edition SDK: built on the reader manager, it holds the
 * published-editions manager (kept on the user's "download on Wi-Fi only" setting), starts
 * WorkManager for the background downloads, says whether the user is a premium subscriber, and
 * formats edition dates for display.
 */
package com.sollario.timessdk.sdk

import android.content.SharedPreferences
import androidx.work.Configuration
import androidx.work.WorkManager
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.listener.IBrowsable
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.preferences.ReaderPreferences
import com.sollario.timessdk.data.model.PublishedEditionsModel
import com.sollario.timessdk.sdk.published.PublishedEditionsDownloadManager
import com.sollario.timessdk.sdk.published.PublishedEditionsManager
import com.sollario.timessdk.util.PublishedEditionsListener
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R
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

    companion object {
        const val FEED_DATE = "yyyy-MM-dd"
        const val DISPLAY_DATE = "d MMMM yyyy"
    }
}
