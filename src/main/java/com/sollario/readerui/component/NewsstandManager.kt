/*
 * The newsstand's manager: loads the publication group the newsstand screens show (the newest
 * edition of each publication it names, by the latest-editions POST; for one publication, that
 * publication's editions), keeps it, tells its listener when a new group is in and opens an edition
 * in the reader. Its companion reports errors for the newsstand screens: reportError and
 * reportException pass them to the reader SDK's error report, logException and logError only log
 * a failure the screen recovers from; it also holds the display flags the screens share.
 */
package com.sollario.readerui.component

import android.app.Activity
import android.util.Log
import com.android.volley.Request
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.callbacks.IContentCallback
import com.sollario.reader_sdk.component.content.ContentOptions
import com.sollario.reader_sdk.component.listener.BaseQueryListener
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.reader_sdk.component.`object`.content.ReaderPublication
import com.sollario.readerui.component.model.PublicationGroup
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R
import org.json.JSONArray
import java.text.SimpleDateFormat
import java.util.Locale

class NewsstandManager<EDITION_TYPE, PUBLICATION_TYPE>(val publicationIds: List<String>) {

    /** The group last loaded; null before the first load. */
    var publicationGroup: PublicationGroup? = null

    /** Told each time a new group is in. */
    var listener: (() -> Unit)? = null

    /** The oldest edition's date (ms): the archive's date pickers start there. */
    var archiveDateLimit: Long? = null

    /** The day (dd/MM/yy) a single publication's editions are listed up to; null: up to today. */
    var date: String? = null

    /** When the group in place was loaded (ms). */
    var lastUpdate: Long? = null

    /** Loads the group again; onLoaded gets it (or the one in place when the load fails). */
    fun refresh(onLoaded: ((PublicationGroup?) -> Unit)?) {
        val reader = ReaderManagerInstance.getInstance()
        val content = reader?.contentManager
        if (content == null || publicationIds.isEmpty()) {
            onLoaded?.invoke(publicationGroup)
            return
        }
        val done = { group: PublicationGroup? ->
            if (group != null) {
                // The group in place takes the new editions, so lists showing its editions show them.
                val current = publicationGroup?.editions
                if (current != null) {
                    current.clear()
                    current.addAll(group.editions.orEmpty())
                    publicationGroup?.primaryEdition = group.primaryEdition
                } else {
                    publicationGroup = group
                }
                handleUpdate(System.currentTimeMillis())
            }
            onLoaded?.invoke(publicationGroup)
        }
        if (publicationIds.size == 1) {
            val options = ContentOptions().apply { uniqueId = publicationIds[0]; date = this@NewsstandManager.date }
            content.getPublication(options, object : IContentCallback<ReaderPublication> {
                override fun complete(content: ReaderPublication) {
                    done(PublicationGroup.of(content.editions))
                }

                override fun errorLoading(e: ContentException?) {
                    e?.let { logError(it) }
                    done(null)
                }
            })
            return
        }
        val url = reader.applicationContext.getString(R.string.ps_urls_latest_editions)
            .replace("{{{PBID}}}", "").replace("{{{CACHE_BUSTER}}}", System.currentTimeMillis().toString())
        val options = ContentOptions().apply {
            httpRequestMethod = Request.Method.POST
            postBody = JSONArray(publicationIds).toString()
        }
        content.getFeed(url, options, object : BaseQueryListener<String>() {
            override fun onSuccess(action: Action.ActionName, headers: MutableMap<String?, String?>, response: String) {
                done(PublicationGroup.of(parseLatestEditions(response)))
            }

            override fun onFailure(action: Action.ActionName, errorCode: Int, cause: Throwable?) {
                logError(ContentException(ContentException.Reason.CONNECTION_ERROR, TAG, cause ?: Exception("HTTP $errorCode")))
                done(null)
            }
        })
    }

    /** The newest edition of each publication in a latest-editions answer, in the answer's order. */
    private fun parseLatestEditions(json: String): List<ReaderEdition> =
        JsonParser.parseString(json).asJsonObject.getAsJsonArray("publications")?.mapNotNull { entry ->
            val publication = entry.asJsonObject
            val latest = publication.get("latestEdition")?.takeIf { it.isJsonObject } ?: return@mapNotNull null
            Gson().fromJson(latest, ReaderEdition::class.java)
                .apply { publicationName = publication.get("publicationName")?.asString ?: publicationName }
        }.orEmpty()

    /** A new group came in at updateTime: the archive's start date follows it and the listener is told. */
    fun handleUpdate(updateTime: Long?) {
        lastUpdate = updateTime
        archiveDateLimit = publicationGroup?.editions?.mapNotNull { edition ->
            edition.date?.let { runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(it)?.time }.getOrNull() }
        }?.minOrNull()
        listener?.invoke()
    }

    /** Loads the edition for the reader and then opens the reader on it. */
    fun openEdition(activity: Activity, edition: ReaderEdition) {
        val reader = ReaderManagerInstance.getInstance() ?: return
        reader.loadReader(activity, edition, ContentOptions(),
            object : IContentCallback<ReaderEdition> {
                override fun complete(content: ReaderEdition) = reader.loadSDKReader(activity)

                override fun errorLoading(e: ContentException?) {
                    reportError(e ?: ContentException(ContentException.Reason.INVALID_EDITION, TAG))
                }
            })
    }

    companion object {
        const val TAG = "PS_NewsstandManager"

        /** A manager of the publications the reader config gives the newsstand. */
        @JvmStatic
        fun <E, P> fromConfig(): NewsstandManager<E, P> =
            NewsstandManager(ReaderManagerInstance.getInstance()?.configManager?.config?.newsstand.orEmpty())

        /** Cover pictures are cropped from their top. */
        @JvmStatic
        var topCropImages = false

        /** The lead edition's date is shown in the output date format. */
        @JvmStatic
        var useFormatDateInLeadEdition = false

        /** The lists' dates are shown in the output date format. */
        @JvmStatic
        var useFormatDateInAdapters = false

        @JvmStatic
        fun reportError(e: ContentException) = ReaderManager.reportError(e)

        @JvmStatic
        fun reportException(e: ContentException) = ReaderManager.reportError(e)

        @JvmStatic
        fun logException(e: ContentException) {
            Log.w(TAG, e.message, e.internalException)
        }

        @JvmStatic
        fun logError(e: ContentException) {
            Log.w(TAG, e.message, e.internalException)
        }
    }
}
