/*
 * Runs downloads of published editions one at a time and fetches the published-editions feed. A
 * call to downloadPublishedEdition starts a downloader when nothing is current, and otherwise
 * parks the edition in editionQueue. The edition being downloaded is held in currentEdition, and
 * its downloader is kept in downloaders under the edition guid. removeEdition cancels and forgets
 * an edition; when that edition was the current one, downloadNextQueued starts the oldest queued
 * edition. Per-edition listeners live in editionListeners under the same guid, and feed failures
 * are reported to feedListeners, keyed by application guid.
 */
package com.sollario.timessdk.sdk.published

import com.sollario.reader_sdk.IReaderManager
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.action.Action.ActionName
import com.sollario.reader_sdk.component.action.Action.ActionParam
import com.sollario.reader_sdk.component.content.ContentOptions
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.timessdk.data.model.PublishedEdition
import com.sollario.timessdk.sdk.UnpublishedEditionDownloader
import com.sollario.timessdk.util.IPublishedEditionListener
import com.sollario.timessdk.util.PublishedEditionsListener
import com.sollario.utilities.NetworkUtils
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R
import java.util.Stack

class PublishedEditionsDownloadManager(mReaderManager: ReaderManager) :
    IPublishedEditionsDownloadManager {

    val readerManager: IReaderManager = mReaderManager
    /**
     * The value is copied into each new downloader and read when the feed's cache strategy is
     * chosen, so changing it does not affect a downloader that is already running.
     */
    var downloadOnWifiOnly = false
    /**
     * Non-null while a download is in progress. Any other request is queued until removeEdition or
     * downloadNextQueued clears this.
     */
    var currentEdition: PublishedEdition?= null
    /**
     * Keyed by application guid, and the key may be null. Only downloadPublishedEditions reads it,
     * to report a failed feed request; LinkedHashMap keeps the listeners in insertion order.
     */
    val feedListeners: MutableMap<String?, PublishedEditionsListener> = LinkedHashMap()
    val editionListeners = HashMap<String, ArrayList<IPublishedEditionListener>>()
    /**
     * Holds one downloader per edition guid. While a guid has an entry here,
     * downloadPublishedEdition starts nothing for it.
     */
    val downloaders = HashMap<String, IPublishedEditionDownloader>()
    /**
     * Used as a first-in-first-out queue: new editions are inserted at the bottom, and pop takes
     * the top, which is the oldest.
     */
    val editionQueue = Stack<PublishedEdition>()

    /**
     * Returns true whenever the guid has a list, even if the listener was not in it. A list
     * emptied this way stays in the map.
     */
    fun removeListener(sEditionGuid: String, listener: IPublishedEditionListener): Boolean {
        try {
            if (editionListeners.containsKey(sEditionGuid)) {
                val listeners = editionListeners[sEditionGuid]
                listeners?.remove(listener)
                return true
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(ContentException( ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }
        return false
    }

    /**
     * Returns false when the listener is already registered for the guid, or when an error occurs,
     * so each listener is held at most once per edition.
     */
    fun addListener(sEditionGuid: String, listener: IPublishedEditionListener): Boolean {
        var listeners: ArrayList<IPublishedEditionListener>
        try {
            listeners = if (editionListeners.containsKey(sEditionGuid)) {
                editionListeners[sEditionGuid] ?: arrayListOf()
            } else {
                arrayListOf()
            }
            if (!listeners.contains(listener)) {
                listeners.add(listener)
                listeners.trimToSize()
                editionListeners[sEditionGuid] = listeners
                return true
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(ContentException( ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }
        return false
    }

    /** A fresh cached list serves the tag: a feed still on its way is no longer told to its listener. */
    fun useCachedEditions(clientTag: String) {
        removeFeedListener(clientTag)
    }

    fun removeFeedListener(sListId: String?) {
        if (feedListeners.containsKey(sListId)) {
            feedListeners.remove(sListId)
        }
    }

    /**
     * True as long as any guid has an entry, including one whose list removeListener has emptied.
     */
    override fun hasActiveListeners(): Boolean {
        return editionListeners.isNotEmpty()
    }

    /**
     * Returns false only when the edition has no guid or a step throws. Any running download for
     * the guid is cancelled even when shouldDeleteEdition and deleteListeners are both false.
     */
    override fun removeEdition(
        edition: PublishedEdition,
        shouldDeleteEdition: Boolean,
        deleteListeners: Boolean
    ): Boolean {
        try {
            edition.getEditionGuid()?.let {
                if ((shouldDeleteEdition || deleteListeners) && editionListeners.containsKey(it)) {
                    editionListeners[it]?.clear()
                    editionListeners.remove(it)
                }
                if (downloaders.containsKey(it)) {
                    downloaders[it]?.cancelDownload()
                    downloaders.remove(it)
                }
                // Deleting stored content is requested by sending a DELETE_EDITION action to the
                // action manager rather than being done here.
                if (shouldDeleteEdition) {
                    val action = Action()
                    action.name = ActionName.DELETE_EDITION
                    action.addParam(ActionParam.EDITION_GUID, it)
                    action.addParam(ActionParam.EDITION, edition)
                    action.addParam(ActionParam.APPLICATION_GUID, edition.applicationGuid)
                    action.addParam(ActionParam.PUBLISHED_DATE, edition.getPublishedDate())
                    action.addParam(ActionParam.DATE, SdkManagerInstance.sdkManager?.formatDate(edition.date))
                    readerManager.actionManager?.notify(action)
                }

                // Drops any queued entry for this guid so the edition cannot start again after it
                // has been removed.
                val item = editionQueue.firstOrNull { queued -> queued.getEditionGuid() == it }

                if (item != null) {
                    editionQueue.remove(item);
                }

                // Removing the current edition hands over to the next queued one; removing another
                // clears the current edition only when no download runs.
                if (currentEdition?.getEditionGuid() == edition.getEditionGuid()) {
                    downloadNextQueued()
                } else if (editionQueue.isEmpty() && downloaders.isEmpty()) {
                   currentEdition = null
                }
                return true
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }
        return false
    }

    fun downloadNextQueued() {
        try {
            // Cleared first so that downloadPublishedEdition sees no current edition and starts
            // the popped one instead of queuing it again.
            currentEdition = null
            if (!editionQueue.isEmpty()) {
                // Queued editions restart with no listener and with isPremiumUser false, so they
                // always get a PublishedEditionDownloader. Listeners added while they were queued
                // are still held under their guid.
                downloadPublishedEdition(editionQueue.pop(), null, false)
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }
    }

    override fun downloadPublishedEdition(
        publishedEdition: PublishedEdition,
        listener: IPublishedEditionListener?,
        isPremiumUser: Boolean
    ): Boolean {
        var result = false
        try {
            val sEditionGuid = publishedEdition.getEditionGuid()
            if (sEditionGuid != null) {
                // The listener is stored before the busy check, so it stays registered even when
                // the edition is only queued.
                listener?.let {
                    addListener(sEditionGuid, listener)
                }

                if (currentEdition != null) {
                    // Queued editions are popped from the top, so this one goes to the bottom of the stack
                    if (currentEdition!!.id != publishedEdition.id && editionQueue.none { it.id == publishedEdition.id }) {
                        // Worked example: with A on top and B below, reversing puts B on top;
                        // pushing C places it above B; reversing again gives A, B, C from the top,
                        // so C pops last.
                        editionQueue.reverse()
                        editionQueue.push(publishedEdition)
                        editionQueue.reverse()
                    }
                    return true
                }

                // If there is no current edition but a downloader is already held for this guid,
                // nothing starts and false is returned.
                if (!downloaders.containsKey(sEditionGuid)) {
                    currentEdition = publishedEdition
                    val isSubscriber = SdkManagerInstance.sdkManager?.isPremiumUser
                    // A premium request gets PublishedEditionDownloader only when the SDK also
                    // reports a premium user; if that value is false or unknown,
                    // UnpublishedEditionDownloader is used. Non-premium requests always use
                    // PublishedEditionDownloader.
                    val clazz: Class<out IPublishedEditionDownloader?> = if (isPremiumUser && isSubscriber == true) {
                            PublishedEditionDownloader::class.java
                    } else if (!isPremiumUser){
                        PublishedEditionDownloader::class.java
                    } else {
                        UnpublishedEditionDownloader::class.java
                    }
                    // Created by reflection, so each downloader class needs a public no-argument
                    // constructor.
                    val downloader = clazz.newInstance()!!
                    // Registered before the download starts, so a repeat request for this guid is
                    // skipped while it runs.
                    downloaders[sEditionGuid] = downloader
                    downloader.apply {
                        this.setDownloadOnWifiOnly(this@PublishedEditionsDownloadManager.downloadOnWifiOnly)
                        download(
                            readerManager.applicationContext!!,
                            publishedEdition,
                            ReaderManagerInstance.getInstance().contentManager,
                            ReaderManagerInstance.getInstance().parserManager,
                            ReaderManagerInstance.getInstance().pathManager,
                            ReaderManagerInstance.getInstance().cacheManager!!,
                            DownloadPublishedEditionCallback(
                                this@PublishedEditionsDownloadManager,
                                sEditionGuid,
                                publishedEdition,
                                listener
                            )
                        )
                    }
                    result = true
                }
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(ContentException( ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
            // The listener passed in is told directly, so it learns of the failure even if it was
            // never stored.
            listener?.failed(ContentException( ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
            // A download that failed to start is no longer current: the next queued one starts.
            if (currentEdition === publishedEdition) {
                publishedEdition.getEditionGuid()?.let { downloaders.remove(it) }
                downloadNextQueued()
            }
        }
        return result
    }

    /**
     * Returns true once a feed request has been issued. Returns false when no URL can be formed,
     * even from the string resource.
     */
    override fun downloadPublishedEditions(
        url: String?,
        accountGuid: String?,
        applicationGuid: String?
    ): Boolean {
        var result = false
        try {
            var editionsUrl = url
            // A null or empty url falls back to the URL template in the app's string resources.
            if (editionsUrl.isNullOrEmpty()) {
                editionsUrl = ReaderManagerInstance.getInstance().applicationContext
                    ?.getString(R.string.urls_sdk_listPublishedEditions)
            }
            if (editionsUrl != null) {
                editionsUrl = if (accountGuid != null) {
                    // Placeholders are matched case-sensitively, and a null guid leaves its
                    // placeholder in the URL unchanged.
                    editionsUrl.replace("{{{accountGuid}}}", accountGuid, false)
                } else {
                    editionsUrl
                }
                editionsUrl = if (applicationGuid != null) {
                    editionsUrl.replace("{{{applicationGuid}}}", applicationGuid, false)
                } else {
                    editionsUrl
                }
                val options = ContentOptions()
                // With wifi-only downloads and a non-wifi connection, only the cached feed is used
                if (downloadOnWifiOnly && NetworkUtils.isNetworkAvailable( readerManager.applicationContext) && !NetworkUtils.isWifiConnected( readerManager.applicationContext)) {
                    options.cacheStrategy = "cache_only"
                } else {
                    // Being offline also ends up here, because cache_only requires isNetworkAvailable to
                    // be true.
                    options.cacheStrategy = "prefer_network"
                }
                ReaderManagerInstance.getInstance().contentManager
                    ?.getFeed(editionsUrl,options, DownloadPublishedEditionsCallback(this, applicationGuid))
                result = true
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(ContentException( ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
            // Feed failures go to the listener registered under the same application guid, if
            // there is one.
            val listener = feedListeners[applicationGuid]
            listener?.failed(ContentException( ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }
        return result
    }
}
