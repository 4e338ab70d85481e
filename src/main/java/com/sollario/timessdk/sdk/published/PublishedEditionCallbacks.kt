/*
 * The callbacks the published-editions managers hand to the content manager, the downloaders and
 * the loader: each carries a result back into the managers' state and on to the callers'
 * listeners.
 */
package com.sollario.timessdk.sdk.published

import android.content.Context
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.content.ContentOptions
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.listener.BaseQueryListener
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.IContent
import com.sollario.reader_sdk.component.`object`.content.PageCollection
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.reader_sdk.component.`object`.content.template.TemplateEdition
import com.sollario.timessdk.data.model.PublishedEdition
import com.sollario.timessdk.data.model.PublishedEditionContentModel
import com.sollario.timessdk.data.model.PublishedEditionsModel
import com.sollario.timessdk.util.IPublishedEditionListener
import com.sollario.timessdk.util.ITemplateEditionListener
import com.sollario.timessdk.util.PublishedEditionsListener
import com.sollario.utilities.Listeners

/** A downloader's progress and result: to the edition's listeners, then the next queued download. */
class DownloadPublishedEditionCallback(
    private val manager: PublishedEditionsDownloadManager,
    private val editionGuid: String,
    private val edition: PublishedEdition,
    private val listener: IPublishedEditionListener?
) : IPublishedEditionListener {
    /**
     * Gathers the listeners registered on the manager for this edition guid plus the listener
     * given here; distinct drops that listener when it is also registered, so no listener hears an
     * event twice.
     */
    private fun listeners(): List<IPublishedEditionListener> =
        (manager.editionListeners[editionGuid].orEmpty() + listOfNotNull(listener)).distinct()

    /**
     * Every progress event goes to each of those listeners as it comes, with no throttling or
     * caching here.
     */
    override fun progress(editionGuid: String?, progress: Int, max: Int) =
        listeners().forEach { it.progress(editionGuid, progress, max) }

    override fun downloaded(edition: TemplateEdition?) {
        // The downloader entry is dropped before the listeners are told, so while they run and
        // when the queue is advanced, this edition no longer appears in the manager's downloaders.
        manager.downloaders.remove(editionGuid)
        listeners().forEach { it.downloaded(edition) }
        // Called after a success and after a failure alike, so each finished download, either way,
        // hands on to the queued ones.
        manager.downloadNextQueued()
    }

    override fun failed(e: ContentException) {
        // Mirrors downloaded: the same removal, the listeners, then the queue, in the same order.
        manager.downloaders.remove(editionGuid)
        listeners().forEach { it.failed(e) }
        manager.downloadNextQueued()
    }
}

/** The feed's body: parsed into the editions model for the feed listener of the application. */
class DownloadPublishedEditionsCallback(
    private val manager: PublishedEditionsDownloadManager,
    private val applicationGuid: String?
) : BaseQueryListener<String>() {
    override fun onSuccess(action: Action.ActionName, headers: MutableMap<String?, String?>, response: String) {
        // A body that fails to parse is routed to onFailure with error code -1, so the feed
        // listener sees it as a failure, not as a null model.
        val model = try {
            ReaderManagerInstance.getInstance().parserManager.parse(response, PublishedEditionsModel::class.java)
        } catch (e: Exception) {
            return onFailure(action, -1, e)
        }
        // Only the listener registered under this application guid is told; with none registered,
        // the parsed model is dropped.
        manager.feedListeners[applicationGuid]?.loaded(model)
    }

    override fun onFailure(action: Action.ActionName, errorCode: Int, cause: Throwable?) {
        // Every failure, whatever its error code, becomes a CONNECTION_ERROR carrying the cause,
        // and is reported before the listener hears of it.
        val exception = ContentException(ContentException.Reason.CONNECTION_ERROR, TAG, cause)
        ReaderManager.reportError(exception)
        manager.feedListeners[applicationGuid]?.failed(exception)
    }

    companion object {
        const val TAG = "DownloadPublishedEditionsCallback"
    }
}

/** A fetched editions list: cached under the client tag with its time, then told to the listener. */
class PublishedEditionsDownloadCallback(
    private val manager: PublishedEditionsManager,
    private val clientTag: String?,
    private val options: ContentOptions?,
    private val listener: PublishedEditionsListener
) : PublishedEditionsListener {
    override fun loaded(model: PublishedEditionsModel?) {
        // Cached only when both the tag and the model exist; the listener below is told in every
        // case, so a null model reaches it uncached.
        if (clientTag != null && model != null) {
            manager.editionModels[clientTag] = model
            // Wall-clock milliseconds of the fetch, kept per client tag beside the model.
            manager.lastUpdateTimes[clientTag] = System.currentTimeMillis()
        }
        listener.loaded(model)
    }

    /**
     * Failures leave the cache and update times untouched.
     */
    override fun failed(e: ContentException) = listener.failed(e)
}

/** One edition's download events: kept (the downloaded edition) and passed to the callers' listeners. */
class InternalEditionListener(
    private val manager: PublishedEditionsManager,
    private val edition: PublishedEdition
) : IPublishedEditionListener {
    /**
     * Read from the edition on each use, so events are routed by its published guid.
     */
    private val guid get() = edition.publishedGuid

    override fun progress(editionGuid: String?, progress: Int, max: Int) {
        // toList works on a copy, so a listener that registers or unregisters during the callback
        // does not change this loop.
        manager.getEditionListeners(guid)?.toList()?.forEach { it.progress(editionGuid, progress, max) }
    }

    override fun downloaded(edition: TemplateEdition?) {
        // A null edition is not stored, but the edition and template listeners are still told of
        // it.
        if (edition != null) manager.downloadedCollections?.put(guid, edition)
        manager.getEditionListeners(guid)?.toList()?.forEach { it.downloaded(edition) }
        manager.templateListeners[guid]?.toList()?.forEach { it.loaded(edition) }
    }

    override fun failed(e: ContentException) {
        manager.getEditionListeners(guid)?.toList()?.forEach { it.failed(e) }
        manager.templateListeners[guid]?.toList()?.forEach { it.failed(e) }
    }
}

/** The stored downloaded template editions of the application, as a model, kept by published guid. */
class UpdateEditionsCallback(
    private val listener: PublishedEditionsListener,
    private val manager: PublishedEditionsManager,
    private val applicationGuid: String
) : IContentManager.IContentListListener<ReaderEdition> {
    override fun deliverContent(content: List<ReaderEdition>?) {
        // The cached feed model of the application, used to match each stored edition back to its
        // published edition.
        val known = manager.findEditionsModel(applicationGuid)
        // E.g. three stored editions, one of another application and one whose guid is not in the
        // known model: only the remaining one is kept, and it is also recorded in
        // downloadedCollections under its published guid.
        val editions = content.orEmpty().filterIsInstance<TemplateEdition>()
            .filter { it.isDownloaded && it.applicationGuid == applicationGuid }
            .mapNotNull { downloaded ->
                manager.findEditionByGuid(downloaded.editionGuid, known)?.also {
                    manager.downloadedCollections?.put(it.publishedGuid, downloaded)
                }
            }
        // All matches go into one item with no publication guid or name, so the listener gets a
        // flat list rather than the feed's grouping.
        listener.loaded(PublishedEditionsModel().apply {
            this.applicationGuid = applicationGuid
            items = listOf(PublishedEditionsModel.Item().apply { this.editions = editions })
        })
    }

    override fun failed(e: ContentException?) =
        listener.failed(e ?: ContentException(ContentException.Reason.EXCEPTION, TAG))

    companion object {
        const val TAG = "UpdateEditionsCallback"
    }
}

/** The stored edition to delete, fetched again: removed with the edition manager. */
class DeleteEditionCallback(
    private val manager: PublishedEditionsManager,
    private val context: Context,
    private val collection: PageCollection,
    private val callback: Listeners.CompleteFailedListener
) : IContentManager.IContentListener {
    override fun deliverContent(content: IContent?) =
        manager.removeDownloadedEdition(content as? PageCollection ?: collection, callback)

    override fun failed(e: ContentException?) = manager.removeDownloadedEdition(collection, callback)
}

/** An edition removed from the store: forgotten by the manager, then the caller is told. */
class RemoveEditionListener(
    private val callback: Listeners.CompleteFailedListener,
    private val edition: PageCollection,
    private val manager: PublishedEditionsManager
) : Listeners.CompleteFailedListener {
    override fun complete() {
        // A ReaderEdition is matched by its edition guid, any other collection by its id.
        val guid = (edition as? ReaderEdition)?.editionGuid ?: edition.id
        // Any cached entry matching that value by edition guid or by id is removed.
        manager.downloadedCollections?.values?.removeAll { (it as? ReaderEdition)?.editionGuid == guid || it.id == guid }
        callback.complete()
    }

    /**
     * On failure the cache is left as it is.
     */
    override fun failed() = callback.failed()
}

/** Loaded contents of an edition: kept by edition guid, then handed to the callback (or the failure). */
class EditionContentsCallback(
    private val edition: PublishedEdition,
    private val callback: (Any?) -> Unit,
    private val manager: PublishedEditionsManager
) : IContentManager.IContentListener {
    override fun deliverContent(content: IContent?) {
        val template = content as? TemplateEdition
            ?: return failed(ContentException(ContentException.Reason.INVALID_EDITION, TAG))
        // Kept only when the published edition has an edition guid; the callback is called
        // regardless.
        edition.editionGuid?.let { manager.editionContents[it] = PublishedEditionContentModel(it, template) }
        callback(template)
    }

    /**
     * The callback thus receives either a TemplateEdition or a ContentException, never null.
     */
    override fun failed(e: ContentException?) = callback(e ?: ContentException(ContentException.Reason.EXCEPTION, TAG))

    companion object {
        const val TAG = "EditionContentsCallback"
    }
}

/** Loaded contents for a template listener: the edition, or the failure. */
class TemplateLoadCallback(
    private val edition: PublishedEdition,
    private val listener: ITemplateEditionListener,
    private val manager: PublishedEditionsManager
) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        // The result is split by type: a TemplateEdition is loaded, anything else is a failure,
        // passed as null when it is not a ContentException.
        if (result is TemplateEdition) listener.loaded(result) else listener.failed(result as? ContentException)
    }
}
