/*
 * Keeps the reader SDK's in-memory state for published editions and sits between callers,
 * PublishedEditionsDownloadManager, and the reader's content and edition managers. Edition lists
 * are served from editionModels while fresh and are otherwise fetched through the download
 * manager, whose per-tag callback receives this manager. Single editions are downloaded with
 * caller listeners grouped by published guid behind one reused internal listener. Saved edition
 * metadata is read back from app-private files through a chain of deserialization fallbacks, and
 * any recovered record is rewritten to the same file. Deletion, contents loading and a two-step
 * WorkManager background download complete the flow, and most failures are reported through
 * ReaderManager.reportError rather than thrown.
 */
package com.sollario.timessdk.sdk.published

import android.content.Context

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.impl.WorkManagerImpl

import com.sollario.reader_sdk.IReaderManager
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.content.ContentOptions
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.PageCollection
import com.sollario.reader_sdk.component.`object`.content.template.TemplateEdition
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.timessdk.data.model.LegacyPubEdition
import com.sollario.timessdk.data.model.PublishedEdition
import com.sollario.timessdk.data.model.PublishedEditionContentModel
import com.sollario.timessdk.data.model.PublishedEditionsModel
import com.sollario.timessdk.sdk.published.worker.PublishedEditionBackgroundDownloadWorker
import com.sollario.timessdk.sdk.published.worker.PublishedEditionListRefreshWorker
import com.sollario.timessdk.util.DecompressibleInputStream
import com.sollario.timessdk.util.IPublishedEditionListener
import com.sollario.timessdk.util.ITemplateEditionListener
import com.sollario.timessdk.util.PublishedEditionsListener
import com.sollario.utilities.FileManipUtils
import com.sollario.utilities.Listeners
import com.sollario.utilities.ThreadUtils
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream

/**
 * Built with the reader manager, which is kept only through its IReaderManager view, and the
 * download manager that performs every network fetch. None of the maps below are synchronized.
 */
class PublishedEditionsManager internal constructor(
    mReaderManager: ReaderManager,
    val downloadManager: PublishedEditionsDownloadManager
) : IPublishedEditionsManager {
    private val readerManager: IReaderManager = mReaderManager
    /**
     * Edition list models keyed by client tag. fetchEditions answers from this map, and
     * findEditionsModel searches it, including under a null key.
     */
    internal val editionModels = LinkedHashMap<String, PublishedEditionsModel>()
    /**
     * Parsed contents for each edition guid, read through getEditionContents.
     */
    internal val editionContents = LinkedHashMap<String, PublishedEditionContentModel>()
    /**
     * Downloaded page collections keyed by guid. The map itself is nullable, and every reader uses
     * a safe call, so a null map behaves like an empty one.
     */
    internal var downloadedCollections: HashMap<String, PageCollection>? = hashMapOf()
    /**
     * Five minutes in milliseconds: 1000 × 60 × 5 = 300,000.
     */
    private val shortCacheDuration: Long = 1000 * 60 * 5
    /**
     * One hour in milliseconds, 3,600,000. An edition list younger than this is served without a
     * new download.
     */
    private val cacheDuration: Long = 1000 * 60 * 60
    private var pendingApplicationGuid: String? = null
    private var pendingAccountGuid: String? = null
    private val pendingContents = LinkedHashMap<String, Any?>()
    /**
     * One InternalEditionListener per published guid. downloadEdition creates it once and reuses
     * it, so repeated downloads of the same edition share it.
     */
    private val editionListeners = HashMap<String, IPublishedEditionListener>()
    /**
     * Caller listeners for each published guid. downloadEdition appends to these lists without
     * duplicates, and removeListeners takes entries out.
     */
    private val editionCallbacks = HashMap<String, ArrayList<IPublishedEditionListener>>()
    /**
     * Template listeners for each published guid, kept the same way as editionCallbacks.
     */
    internal val templateListeners = HashMap<String, ArrayList<ITemplateEditionListener>>()
    /**
     * Last refresh time for each client tag, in epoch milliseconds, which fetchEditions compares
     * against cacheDuration.
     */
    internal val lastUpdateTimes = HashMap<String, Long>()
    private var downloadOnWifiOnly = false
    /**
     * Sets downloadOnWifiOnly, which becomes the loader's Wi-Fi-only flag in
     * loadPublishedEditionContents, and the download manager's Wi-Fi-only flag to the same value.
     * Content loads and downloads therefore follow one setting.
     */
    fun setDownloadOnWifiOnly(useOnlyWifi: Boolean) {
        this.downloadOnWifiOnly = useOnlyWifi
        downloadManager.downloadOnWifiOnly = useOnlyWifi
    }

    /**
     * Update the downloaded issues
     *
     * @param applicationGuid Application guid
     * @param listener Listener
     */
    fun updateDownloadedEditions(
        applicationGuid: String,
        listener: PublishedEditionsListener
    ) {
        // The database query gets a null first argument and true, and its result goes to
        // UpdateEditionsCallback together with this manager and the application guid. If
        // contentManager is null, nothing happens and the listener is never called.
        try {
            // Restricts the query to template page types.
            val options = ContentOptions().apply { pageType = "template" }
            readerManager.contentManager?.getEditionListFromDb(
                null,
                true, UpdateEditionsCallback(listener,this,applicationGuid),
                options
            )
        } catch (error: Throwable) {
            // A synchronous failure is reported globally and also passed to the listener.
            val exception = ContentException(ContentException.Reason.EXCEPTION, logTag, error)
            ReaderManager.reportError(exception)
            listener.failed(exception)
        }
    }

    /**
     * Fetch editions
     *
     * @param appGuid Application guid
     * @param accountId Account id
     * @param options ContentOptions
     * @param listener Listener
     */
    fun fetchEditions(
        appGuid: String?,
        accountId: String?,
        clientTag: String?,
        options: ContentOptions?,
        listener: PublishedEditionsListener
    ): Boolean {
        try {
            val currentTime = System.currentTimeMillis()
            // A null tag matches only if a model was stored under the null key. A cached model is
            // sent to the listener at once, but the fetch below still runs when the entry is older
            // than cacheDuration.
            if (editionModels.containsKey(clientTag)) {
                listener.loaded(editionModels[clientTag])
                clientTag?.let {
                    val lastUpdateTime = lastUpdateTimes[it]
                    // Example: an entry stored at 10:00:00 and checked at 10:30:00 is 30 minutes
                    // old, which is under 60, so the cache is used and no request goes out. A
                    // missing time turns the test into currentTime < currentTime + 3,600,000,
                    // which is always true, so an entry with no time counts as fresh.
                    if (currentTime < (lastUpdateTime ?: currentTime) + cacheDuration) {
                        // Tells the download manager to use its cached list for this tag instead
                        // of fetching again.
                        downloadManager.useCachedEditions(it)
                        return true
                    }
                }
            }
            pendingAccountGuid = appGuid
            pendingApplicationGuid = accountId
            // The callback is registered under the tag before the request starts, so the download
            // manager can find it when the feed arrives. With a null tag the callback is created
            // but never registered.
            val callback = PublishedEditionsDownloadCallback(this,clientTag, options, listener)
            clientTag?.let {
                downloadManager.feedListeners[it] = callback
            }
            // Returns true once the request is issued; the result arrives later through the
            // callback. The feed URL comes from the resources, and the tag is the application
            // guid the callback is registered under.
            downloadManager.downloadPublishedEditions(null, accountId, clientTag)
            return true
        } catch (error: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    logTag, error
                )
            )
            listener.failed(ContentException(ContentException.Reason.EXCEPTION, logTag, error))
        }
        // Reached only after a synchronous failure, which has already been reported and passed to
        // the listener.
        return false
    }


    /**
     * Get cached editions
     *
     * @param clientTag Client tag
     * @return PublishedEditionsModel
     */
    override fun findEditionsModel(
        clientTag: String?,
        editionGuid: String?
    ): PublishedEditionsModel? {
        // An exact tag match always wins, even when the value stored under it is null.
        if (editionModels.containsKey(clientTag)) {
            return editionModels[clientTag]
        } else if (clientTag == null && editionModels.isNotEmpty()) {
            for (key in editionModels.keys) {
                val current = editionModels[key];
                val items = current?.allEditions
                if (items != null) {
                    if(editionGuid == null) {
                        if(items.firstOrNull { it.isPublished == true && it.isArchived == false } != null) {
                            return editionModels[key]
                        }
                    } else if(items.firstOrNull { it.editionGuid == editionGuid } != null) {
                        return editionModels[key]
                    }
                }
            }
        }
        // Also reached for a non-null tag that is not in the map, because such a tag never falls
        // back to the search.
        return null;
    }

    /**
     * Download edition
     *
     * @param publishedEdition PublishedEdition
     * @param listener Edition listener
     * @param templateListener Template listener
     * @param forceDownload Force download
     */
    fun downloadEdition(
        publishedEdition: PublishedEdition,
        listener: IPublishedEditionListener?,
        templateListener: ITemplateEditionListener?,
        forceDownload: Boolean
    ): Boolean {
        try {
            val guid = publishedEdition.publishedGuid
            // Every map here is keyed by publishedGuid, so a null or empty guid returns false
            // without registering anything.
            if (guid != null && !guid.isEmpty()) {
                if (listener != null) {
                    if (!editionCallbacks.containsKey(guid)) {
                        editionCallbacks[guid] = ArrayList()
                    }
                    val callbacks = editionCallbacks[guid]
                    if (callbacks != null) {
                        // A listener is added only once, however often downloadEdition is called,
                        // and trimToSize keeps the list's capacity equal to its size.
                        if (!callbacks.contains(listener)) {
                            callbacks.add(listener)
                            callbacks.trimToSize()
                        }
                    }
                }
                if (templateListener != null) {
                    if (!templateListeners.containsKey(guid)) {
                        templateListeners[guid] = ArrayList()
                    }
                    val callbacks = templateListeners[guid]
                    if (callbacks != null) {
                        if (!callbacks.contains(templateListener)) {
                            callbacks.add(templateListener)
                            callbacks.trimToSize()
                        }
                    }
                }
                // Reuses the guid's existing internal listener, so every download of one edition
                // reports to a single listener built from this manager and the edition.
                var editionListener = editionListeners[guid]
                if(editionListener == null) {
                    editionListener = InternalEditionListener(this, publishedEdition)
                }
                editionListeners[guid] = editionListener
                // Without an editionGuid, the listeners stay registered but no download starts and
                // false is returned. Otherwise the download manager's result is returned
                // unchanged.
                publishedEdition.editionGuid?.let {
                    return downloadManager.downloadPublishedEdition(publishedEdition, editionListener, forceDownload)
                }
            }
        } catch (error: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, logTag, error))
            // The caller hears only about exceptions thrown here, and template listeners are not
            // told at all.
            listener?.failed(ContentException(ContentException.Reason.EXCEPTION, logTag, error))
        }
        return false
    }

    /**
     * Remove listeners
     *
     * @param listener Listener to remove
     * @param templateListener Template listener to remove
     */
    fun removeListeners(
        edition: PublishedEdition?,
        listener: IPublishedEditionListener?,
        templateListener: ITemplateEditionListener?
    ) {
        try {
            if (listener != null) {
                // After this targeted removal, the loops below remove the listener from every
                // guid's list, so even a null edition detaches it everywhere. Lists emptied this
                // way stay in the maps.
                if (editionCallbacks.containsKey(edition?.publishedGuid)) {
                    editionCallbacks[edition?.publishedGuid]?.remove(listener)
                }
                for (key in editionCallbacks.keys) {
                    editionCallbacks[key]?.remove(listener)
                }
            }
            if (templateListener != null) {
                if (templateListeners.containsKey(edition?.publishedGuid)) {
                    templateListeners[edition?.publishedGuid]?.remove(templateListener)
                }
                for (key in templateListeners.keys) {
                    templateListeners[key]?.remove(templateListener)
                }
            }
        } catch (error: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    logTag, error
                )
            )
        }
    }

    /**
     * Get downloaded edition
     *
     * @param editionGuid Edition guid
     * @return Template edition
     */
    fun getTemplateEdition(editionGuid: String?): TemplateEdition? {
        // Returns null when the map is null, the guid is absent, or the stored collection is not a
        // TemplateEdition.
        val collection = downloadedCollections?.get(editionGuid)
        if (collection is TemplateEdition) {
            return collection
        }
        return null
    }

    /**
     * Clear edition data
     *
     * @param edition Edition
     */
    fun clearEditionData(edition: PublishedEdition?, fileName: String) {
        try {
            if (edition != null) {
                // Drops the cached collection and the internal listener for this published guid,
                // then asks the download manager to remove the edition. Caller listeners in
                // editionCallbacks are left in place.
                downloadedCollections?.remove(edition.publishedGuid)
                editionListeners.remove(edition.publishedGuid)
                downloadManager.removeEdition(edition, false, true)
            }
            // The file below is deleted even when edition is null, because fileName is resolved on
            // its own.
            val context = readerManager.applicationContext
            try {
                // A failed main-thread check is only printed. Execution continues and the file is
                // deleted on the current thread.
                ThreadUtils.checkNotMainThread()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                // getFileStreamPath resolves the name inside the app's private files directory,
                // the same place loadEditionFromFile reads from.
                val file = context.getFileStreamPath(fileName)
                try {
                    ThreadUtils.checkNotMainThread()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    if (file.exists()) {
                        file.delete()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (error: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    logTag, error
                )
            )
        }
    }

    /**
     * Delete edition by id
     *
     * @param editionGuid Edition id
     * @param callback Listener
     */
    fun deleteEditionByGuid(
        context: Context,
        editionGuid: String?,
        callback: Listeners.CompleteFailedListener
    ) {
        try {
            // Only collections already in downloadedCollections can be deleted. An unknown guid
            // does nothing, and the callback is never called.
            val collection = downloadedCollections?.get(editionGuid)
            collection?.let {
                if (collection is TemplateEdition) {
                    // A template edition is first fetched again from the content manager, by its
                    // own editionGuid and the template type. DeleteEditionCallback then finishes
                    // the work with the context, the collection and the callback.
                    readerManager.contentManager?.getEdition(
                        collection.editionGuid,
                        "template",
                        DeleteEditionCallback(this,context, it, callback)
                    )
                } else {
                    // Collections that are not templates go straight to the edition manager.
                    removeDownloadedEdition(it, callback)
                }
            }
        } catch (error: Throwable) {
            val exception = ContentException(ContentException.Reason.EXCEPTION, logTag, error)
            ReaderManager.reportError(exception)
            callback.failed()
        }
    }

    /**
     * Remove downloaded edition
     *
     * @param downloadedEdition Downloaded edition
     * @param callback Listener
     */
    fun removeDownloadedEdition(
        downloadedEdition: PageCollection,
        callback: Listeners.CompleteFailedListener
    ) {
        try {
            // Completion and failure arrive through RemoveEditionListener, which also receives
            // this manager. If editionManager is null, nothing happens.
            readerManager.editionManager?.remove(
                downloadedEdition,
                RemoveEditionListener(callback, downloadedEdition, this)
            )
        } catch (error: Throwable) {
            val exception = ContentException(ContentException.Reason.EXCEPTION, logTag, error)
            ReaderManager.reportError(exception)
            callback.failed()
        }
    }

    fun findEditionByGuid(
        targetGuid: String,
        model: PublishedEditionsModel?
    ): PublishedEdition? {
        var publishedEdition: PublishedEdition? = null
        if (model != null) {
            // Scans the model's items in order and stops at the first item whose editions list has
            // a matching editionGuid. The safe call skips null entries inside a list.
            for (item in model) {
                val array = item.editions
                publishedEdition = array?.firstOrNull { it?.editionGuid == targetGuid }
                if (publishedEdition != null) {
                    break
                }
            }
        }
        // Null when the model is null or no edition matches.
        return publishedEdition
    }

    /**
     * Load edition from file
     *
     * @param editionKey Edition file name
     * @return Published edition object
     */
    fun loadEditionFromFile(editionKey: String): PublishedEdition? {
        try {
            val context = readerManager.applicationContext
            // The key is a file name in the app's private files directory. A missing file returns
            // null without reporting anything.
            val file = context.getFileStreamPath(editionKey)
            if (!file.exists()) return null

            try {
                val fileInputStream = FileInputStream(file)
                try {
                    // First attempt: plain Java deserialization. If it yields an object of another
                    // type, null is returned here and the fallbacks are not tried.
                    val value = ObjectInputStream(fileInputStream)
                    val objModel = value.readObject()
                    return if (objModel is PublishedEdition) {
                        objModel
                    } else null
                } catch (e: Throwable) {
                    // Fall back to the compressed format, then to the legacy class layout
                    FileInputStream(file.absolutePath).use { compressedStream ->
                        try {
                            // Second attempt reads the file through DecompressibleInputStream. If
                            // that yields something other than a PublishedEdition, control falls
                            // through to the null return below and the legacy path is not tried.
                            DecompressibleInputStream(compressedStream).use { objectInputStream ->
                                val objModel = objectInputStream.readObject()
                                if (objModel is PublishedEdition) {
                                    // Copies every field into a new PublishedEdition and writes it
                                    // back under the same key, so the next load reads the
                                    // rewritten record.
                                    val correctEdition = PublishedEdition(
                                        objModel.title, objModel.date, objModel.displayDate,
                                        objModel.description, objModel.editionGuid,
                                        objModel.publicationGuid, objModel.publicationName,
                                        objModel.imageUrl, objModel.thumbnailUrl,
                                        objModel.pageCount, objModel.isPublished,
                                        objModel.isArchived, objModel.issueId,
                                        objModel.issueName, objModel.region,
                                        objModel.language, objModel.publishedGuid,
                                        objModel.publishedDate, objModel.lastModified,
                                        objModel.downloadUrl, objModel.fileSize,
                                        objModel.version, objModel.type,
                                        objModel.localPath, objModel.downloadedDate,
                                        objModel.category, objModel.contentModel
                                    )
                                    saveEditionToFile(correctEdition,editionKey)
                                    return correctEdition
                                }
                            }
                        } catch (e: Throwable) {
                            // Third attempt: rename the stored class names and deserialize the
                            // data as LegacyPubEdition. An exception here escapes to the outer
                            // catch and the method returns null.
                            FileInputStream(file.absolutePath).use { legacyStream ->
                                val legacyModel = readLegacyEdition(legacyStream)
                                if (legacyModel != null) {
                                    // Same field copy as above, except that localPath,
                                    // downloadedDate and contentModel are set to null, since they
                                    // are not taken from the legacy object.
                                    val correctEdition = PublishedEdition(
                                        legacyModel.title, legacyModel.date, legacyModel.displayDate,
                                        legacyModel.description, legacyModel.editionGuid,
                                        legacyModel.publicationGuid, legacyModel.publicationName,
                                        legacyModel.imageUrl, legacyModel.thumbnailUrl,
                                        legacyModel.pageCount, legacyModel.isPublished,
                                        legacyModel.isArchived, legacyModel.issueId,
                                        legacyModel.issueName, legacyModel.region,
                                        legacyModel.language, legacyModel.publishedGuid,
                                        legacyModel.publishedDate, legacyModel.lastModified,
                                        legacyModel.downloadUrl, legacyModel.fileSize,
                                        legacyModel.version, legacyModel.type, null,
                                        null, legacyModel.category, null
                                    )
                                    saveEditionToFile(correctEdition,editionKey)
                                    return correctEdition
                                }
                            }
                        }
                    }
                    // Reached when the second or third attempt produced no PublishedEdition.
                    return null
                } finally {
                    fileInputStream.close()
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                return null
            }
        } catch (error: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    logTag, error
                )
            )
            return null
        }
    }

    /**
     * Save edition to file
     *
     * @param publishedEdition Published edition
     * @param editionKey File name
     */
    fun saveEditionToFile(publishedEdition: PublishedEdition, editionKey: String) {
        try {
            // Errors are only reported, so the caller is never told whether the write succeeded.
            FileManipUtils.writeObjectToFile(readerManager.applicationContext,publishedEdition,editionKey)
        } catch (error: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    logTag, error
                )
            )
        }
    }

    /**
     * Get editionContents for an edition guid
     *
     * @param editionGuid Edition id
     */
    fun getEditionContents(editionGuid: String): PublishedEditionContentModel? {
        // Returns null for an unknown guid and also for a guid stored with a null value.
        if (editionContents.containsKey(editionGuid)) {
            return editionContents[editionGuid]
        }
        return null
    }

    companion object {
        /**
         * Returns null on any failure. The temporary file is deleted in the finally block whether
         * or not deserialization succeeds.
         */
        fun readLegacyEdition(fileInputStream: FileInputStream): LegacyPubEdition? {
            var tempFile: File? = null
            try {
                // Read bytes from the file
                var bytes = fileInputStream.readBytes()
                // Rename the serialized class names so the old data deserializes as LegacyPubEdition
                bytes = replaceInBytes(bytes,"PublishedEditionContentModel","PreservedEditionContentModel")
                // Order matters here. The two longer names that begin with PublishedEdition are
                // first moved to Preserved names, so the bare rename below cannot turn
                // PublishedEditionContentModel into LegacyPubEditionContentModel.
                bytes = replaceInBytes(bytes,"PublishedEditionContentsModelItem","PreservedEditionContentsModelItem")
                // Only the bare class name is left to match here, and the next two lines restore
                // the moved names. Each swapped pair has the same length (Published, LegacyPub and
                // Preserved are nine letters each), which keeps the length prefixes that Java
                // serialization writes before class names valid.
                bytes = replaceInBytes(bytes,"PublishedEdition","LegacyPubEdition")
                bytes = replaceInBytes(bytes,"PreservedEditionContentModel","PublishedEditionContentModel")
                bytes = replaceInBytes(bytes,"PreservedEditionContentsModelItem","PublishedEditionContentsModelItem")

                // Create a temporary file to hold the bytes
                tempFile = File.createTempFile("modified_edition_", ".ser")
                // The rewritten bytes are written to the temporary file and reopened from it, and
                // the finally block below deletes the file.
                FileOutputStream(tempFile).use { it.write(bytes) }
                val fileInputStream = FileInputStream(tempFile.absolutePath)
                try {
                    val objectInputStream = DecompressibleInputStream(fileInputStream)
                    try {
                        val objModel = objectInputStream.readObject()
                        // Any other type, or an exception while reading, gives null.
                        return if(objModel is LegacyPubEdition) { objModel }else{null}
                    }finally {
                        objectInputStream.close()
                    }
                }catch (e: Throwable) {
                    e.printStackTrace()
                }finally {
                    fileInputStream.close()
                }
                return null
            } catch (e: Throwable) {
                return null
            } finally {
                // Delete the temporary file
                if (tempFile != null && tempFile.exists()) {
                    tempFile.delete()
                }
            }
        }

        /**
         * Decodes the bytes as ISO-8859-1 (one char per byte, so binary data survives), replaces
         * every case-sensitive occurrence of toReplace, and encodes the result back the same way.
         */
        fun replaceInBytes(
            bytes: ByteArray,
            toReplace: String,
            replacement: String
        ): ByteArray {
            val content = String(bytes, Charsets.ISO_8859_1)
            val result = content.replace(toReplace,replacement,false)
            return result.toByteArray(Charsets.ISO_8859_1)
        }
    }

    fun loadEditionContentsAsync(
        edition: PublishedEdition,
        listener: ITemplateEditionListener
    ) {
        // TemplateLoadCallback wraps the template listener, the edition and this manager into the
        // plain callback that loadPublishedEditionContents takes.
        loadPublishedEditionContents(edition,TemplateLoadCallback(edition,listener,this))
    }

    fun loadPublishedEditionContents(
        edition: PublishedEdition,
        callback: (Any?) -> Unit
    ) {
        try {
            // Each call gets a new loader, which copies the current downloadOnWifiOnly value as its
            // Wi-Fi-only flag. A later setDownloadOnWifiOnly call does not change loads already
            // started.
            val editionContentLoader = PublishedEditionLoader()
            editionContentLoader.downloadOnWifiOnly = downloadOnWifiOnly
            // The content and parser managers come from the global SdkManagerInstance, not from
            // this manager's readerManager, and may be null. Results pass through
            // EditionContentsCallback, which wraps callback with the edition and this manager.
            editionContentLoader.load(
                readerManager.applicationContext,
                edition,
                EditionContentsCallback(edition,callback,this),
                SdkManagerInstance.sdkManager?.readerManager?.contentManager,
                SdkManagerInstance.sdkManager?.readerManager?.parserManager
            )
        } catch (error: Throwable) {
            // A synchronous failure is only reported; callback is never called for it.
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    logTag, error
                )
            )
        }
    }

    fun getEditionListeners(publishedGuid: String?): java.util.ArrayList<IPublishedEditionListener>? {
        try {
            // The keys of editionCallbacks are the published guids set by downloadEdition. The
            // returned list is the live one stored in the map, so changing it changes the
            // registered listeners.
            if(editionCallbacks.containsKey(publishedGuid)) {
                return editionCallbacks[publishedGuid]
            }
        } catch (error: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    logTag, error
                )
            )
        }
        return null
    }
    /**
     * Schedule background download
     *
     * @param context Context
     * @param editionGuid Guid of the edition to download
     */
    fun scheduleBackgroundDownload(context: Context, editionGuid: String?) {
        try {
            // The edition guid is searched in the model that findEditionsModel returns with
            // default arguments. The match's publishedGuid becomes the publishedGuid input, and it
            // stays null when nothing matches.
            val publishedGuid = editionGuid?.let {
                findEditionByGuid(it,findEditionsModel())?.publishedGuid
            }
            // Both workers receive the same input: the edition guid, the published guid, and the
            // account and application guids read from string resources.
            val input = Data.Builder()
                .putString("editionguid",editionGuid)
                .putString("publishedGuid",publishedGuid)
                .putString("accountGuid",context.getString(R.string.accountGuid))
                .putString("applicationGuid",context.getString(R.string.applicationGuid))
                .build()

            val workManager = WorkManagerImpl.getInstance(readerManager.applicationContext)
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // Cancels earlier work tagged bgDownload (both requests below carry the tag) before
            // the new chain is enqueued.
            workManager.cancelAllWorkByTag("bgDownload")
            // The download worker is chained after the list refresh worker, so WorkManager starts
            // it only after the refresh succeeds. Both workers wait for a connected network.
            workManager.beginWith(
                OneTimeWorkRequest.Builder(PublishedEditionListRefreshWorker::class.java)
                    .setInputData(input)
                    .setConstraints(constraints)
                    .addTag("bgDownload")
                    .build()
            )
                .then(
                    OneTimeWorkRequest.Builder(PublishedEditionBackgroundDownloadWorker::class.java)
                        .setInputData(input)
                        .setConstraints(constraints)
                        .addTag("bgDownload")
                        .build()
                )
                .enqueue()
        } catch (exception: Exception) {
            // Exceptions raised while building or enqueueing the work are reported, not rethrown;
            // Errors that are not Exceptions propagate to the caller.
            val error = ContentException(
                ContentException.Reason.EXCEPTION,
                javaClass.simpleName,
                exception
            )
            ReaderManager.reportError(error)
        }
    }

    /**
     * Log tag
     */
    private val logTag = this::class.simpleName
}
