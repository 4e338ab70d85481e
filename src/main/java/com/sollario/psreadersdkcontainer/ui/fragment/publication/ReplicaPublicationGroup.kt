/*
 * Builds a publication group from a latest-editions feed and shows it through a
 * GroupPublicationFragment. downloadListOfEditions POSTs the sub-publication ids. On success, the
 * listener class below saves the cache buster, and parseEditions turns the response into a
 * PublicationGroup that is stored on the newsstand manager and passed to onGroupLoaded.
 * refreshGroupData pushes the stored group into the content fragment, and it is also what that
 * fragment's refreshListener runs. The cache buster is kept in shared preferences so that an
 * offline request reuses the last successful one.
 */
package com.sollario.psreadersdkcontainer.ui.fragment.publication

import android.app.Application
import android.content.Context
import com.android.volley.Request
import com.google.gson.Gson
import com.sollario.psreadersdkcontainer.model.LatestEditionsModel
import com.sollario.reader_sdk.component.content.ContentOptions
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.readerui.component.NewsstandManager
import com.sollario.readerui.component.model.PublicationGroup
import com.sollario.readerui.fragment.SinglePublicationFragment
import com.sollario.readerui.fragment.UIBaseFragment
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.utilities.NetworkUtils
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R
import listeners.PageRunnable
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

class ReplicaPublicationGroup : SinglePublicationFragment() {

    override fun getSubtitle(): String? {
        return null
    }

    override fun setupFragmentListener() {
        super.setupFragmentListener()
        try {
            (contentFragment as? GroupPublicationFragment)?.apply {
                // createFragment returns a GroupPublicationFragment, so this cast succeeds and the
                // fragment's refreshContent is routed to refreshGroupData.
                refreshListener = PageRunnable { refreshGroupData() }
            }
            // Posting defers the first refresh to the root view's UI queue, so it runs after this
            // setup returns.
            mRootView.post { refreshGroupData() }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    override fun refreshGroupData() {
        try {
            // Sends whatever group the newsstand manager holds right now, which may be null before
            // any download.
            contentFragment?.onPublicationsLoaded(newsstandManager?.publicationGroup)
        } catch (t: Throwable) {
            NewsstandManager.reportError(ContentException(ContentException.Reason.EXCEPTION, "TodaysPaperFragment", t))
        }
    }

    fun parseEditions(json: JSONObject?) {
        try {
            val model = Gson().fromJson(json.toString(), LatestEditionsModel::class.java)

            val group = PublicationGroup()
            val primaryEdition = ReaderEdition().apply {
                // The first publication becomes the primary edition (none when the feed lists no
                // publication). The loop below adds it again, and
                // GroupPublicationFragment.getGroupItems drops that repeat by publicationId.
                this.publicationId = model.publications?.getOrNull(0)?.publicationId
                this.editionGuid = model.publications?.getOrNull(0)?.latestEdition?.editionGuid?:""
                this.publicationName = model.publications?.getOrNull(0)?.publicationName
                this.name = model.publications?.getOrNull(0)?.latestEdition?.name
                this.date = model.publications?.getOrNull(0)?.latestEdition?.date
                this.lastModifiedString = model.publications?.getOrNull(0)?.latestEdition?.lastModified
            }

            val mapOfEditions = HashMap<Any?, ReaderEdition>()
            mapOfEditions[primaryEdition.id] = primaryEdition
            group.primaryEdition = primaryEdition.takeIf { model.publications?.isNotEmpty() == true }

            group.editions = ArrayList<ReaderEdition>()
            model.publications?.forEach {
                val edition = ReaderEdition().apply {
                    this.publicationId = it?.publicationId
                    this.editionGuid = it?.latestEdition?.editionGuid?:""
                    this.publicationName = it?.publicationName
                    this.name = it?.latestEdition?.name
                    this.date = it?.latestEdition?.date
                    this.lastModifiedString = it?.latestEdition?.lastModified
                }
                // Keyed by publicationId, so a later publication with the same id replaces the
                // earlier one in the map, while both stay in group.editions.
                mapOfEditions[edition.publicationId] = edition
                group.editions?.add(edition)
            }

            // Stored before onGroupLoaded, so a later refreshGroupData reads this new group.
            newsstandManager?.publicationGroup = group
            onGroupLoaded(group, mapOfEditions)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    fun downloadListOfEditions() {
        try {
            // Shows the spinner; onFailure hides it again.
            setLoading(true)

            // When online, the current millis string (for example "1234567890123") is the cache
            // buster. When offline, the value saved by the last successful download is reused, so
            // the URL matches that request.
            val cacheBuster = if(NetworkUtils.isNetworkAvailable(SdkManagerInstance.sdkManager?.readerManager?.applicationContext))
                System.currentTimeMillis().toString()
            else SdkManagerInstance.sdkManager?.readerManager?.applicationContext!!.getSharedPreferences(LastCheckedFileKey, Context.MODE_PRIVATE)?.getString(
                    LastCacheBuster,"")?:System.currentTimeMillis().toString()

            // The {{{CACHE_BUSTER}}} placeholder in the URL resource receives the chosen value.
            val url = SdkManagerInstance.sdkManager?.readerManager?.applicationContext?.resources?.getString(R.string.ps_urls_latest_editions)
                ?.replace("{{{PBID}}}","")
                ?.replace("{{{CACHE_BUSTER}}}", cacheBuster)

            // The id of every sub-publication goes into the request body as a JSON array, for
            // example ["x","y"]; no sub-publications gives [].
            val listOfPubIds = JSONArray().apply {
                publicationModel?.subPublications?.forEach {
                    put(it.publicationId)
                }
            }

            // The listener gets the same cacheBuster used in this URL, so it can save exactly that
            // value on success.
            SdkManagerInstance.sdkManager?.readerManager?.getContentManager()?.getFeed(url, ContentOptions().apply {
                    httpRequestMethod = Request.Method.POST
                    postBody = listOfPubIds.toString()
                }, ReplicaPublicationGroupDownloadListOfEditions(this, SdkManagerInstance.sdkManager?.readerManager?.applicationContext as? Application, cacheBuster))

        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    fun setLoading(loading: Boolean) {
        try {
            // Posted to the refresh layout's UI queue, so the spinner changes on the UI thread
            // whichever thread calls this.
            contentFragment?.refreshLayout?.post {
                contentFragment?.refreshLayout?.isRefreshing = loading
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    override fun createFragment(): UIBaseFragment<ReaderEdition, PublicationGroup> {
        // The content fragment type that setupFragmentListener casts to.
        return GroupPublicationFragment()
    }

    companion object {
        /**
         * Shared-preferences key and file name for the last successful cache buster.
         */
        internal const val LastCacheBuster = "lastCheckedTimestamp"
        internal const val LastCheckedFileKey = "lastCheckedFilePrefs"
    }
}

/**
 * Response handler for downloadListOfEditions; it holds the cache buster used in that request.
 */
internal class ReplicaPublicationGroupDownloadListOfEditions(private val fragment: ReplicaPublicationGroup?,
                                                             private val application: Application?,
                                                             private val cacheBuster: String): JsonRequestListener() {

    override fun onSuccess(json: JSONObject?) {
        // The cache buster is saved only on success, which is what lets the offline branch reuse a
        // URL that worked. It is saved before parsing, so a parse failure still keeps it.
        application?.getSharedPreferences(ReplicaPublicationGroup.LastCheckedFileKey, Context.MODE_PRIVATE)?.edit()
            ?.putString(ReplicaPublicationGroup.LastCacheBuster, cacheBuster)?.apply()
        // A null body is parsed as an empty JSONObject.
        fragment?.parseEditions(json?:JSONObject())
    }

    override fun onFailure(error: IOException?) {
        // Only the spinner is cleared; the previously stored group stays in place.
        fragment?.setLoading(false)
    }
}
