/*
 * Downloads a published edition: with Wi-Fi-only downloads set and no Wi-Fi it refuses with the
 * reader's Wi-Fi-only message; otherwise it fetches the template edition with its pages into the
 * local store, keeps its images in the edition's folder, marks it downloaded and hands it to the
 * callback. A cancelled download reports nothing.
 */
package com.sollario.timessdk.sdk.published

import android.content.Context
import com.android.volley.Request
import com.sollario.reader_sdk.ActionRunnable
import com.sollario.reader_sdk.component.content.ContentOptions
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.content.PSContentManager
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject
import com.sollario.reader_sdk.component.downloads2.cache.PSCacheManager
import com.sollario.reader_sdk.component.downloads2.path.PSPathManager
import com.sollario.reader_sdk.component.downloads2.request.BytesRequest
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.IContent
import com.sollario.reader_sdk.component.`object`.content.template.TemplateEdition
import com.sollario.reader_sdk.component.`object`.content.template.TemplatePage
import com.sollario.reader_sdk.component.parser.PSParserManager
import com.sollario.reader_sdk.component.threading.PSThreadManager
import com.sollario.timessdk.data.model.PublishedEdition
import com.sollario.utilities.NetworkUtils
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

open class PublishedEditionDownloader : IPublishedEditionDownloader {
    @Volatile
    private var cancelled = false
    /**
     * Read only at the start of download, so changing it affects the next download and not one
     * already running.
     */
    private var downloadOnWifiOnly = false

    /**
     * Only stops results from reaching the callback; the edition request and any image requests
     * already queued carry on.
     */
    override fun cancelDownload() {
        cancelled = true
    }

    override fun setDownloadOnWifiOnly(downloadOnWifiOnly: Boolean) {
        this.downloadOnWifiOnly = downloadOnWifiOnly
    }

    override fun download(
        context: Context,
        edition: PublishedEdition,
        contentManager: IContentManager?,
        parserManager: PSParserManager?,
        pathManager: PSPathManager?,
        cacheManager: PSCacheManager,
        callback: DownloadPublishedEditionCallback
    ) {
        // Checked before any progress is reported, so a refused download sends only the failure,
        // with the reader's Wi-Fi-only message wrapped as the cause.
        if (downloadOnWifiOnly && !NetworkUtils.isWifiConnected(context)) {
            callback.failed(ContentException(ContentException.Reason.CONNECTION_ERROR, TAG,
                Exception(context.getString(R.string.error_opening_wifiOnly))))
            return
        }
        // requestedPath is the edition's persistent folder from the path manager; with no path
        // manager it stays null, and saveImages then saves nothing.
        val options = ContentOptions().apply {
            pageType = PSContentManager.TEMPLATE
            uniqueId = edition.publicationGuid
            requestedPath = pathManager?.getPersistentDirFor(edition.publicationGuid, edition.editionGuid, edition.templateGuid)
        }
        // The whole download counts as one step: 0 of 1 now, and 1 of 1 just before downloaded.
        callback.progress(edition.editionGuid, 0, 1)
        // With a null content manager nothing is requested, and the callback hears nothing after
        // the 0-of-1 progress.
        contentManager?.getEdition(edition.editionGuid, options, object : IContentManager.IContentListener {
            override fun deliverContent(content: IContent?) {
                // A result that arrives after a cancel is dropped before any images are queued or
                // the store is written.
                if (cancelled) return
                // Content that is not a TemplateEdition, including null, goes to this listener's
                // own failed, which also honours the cancel flag.
                val template = content as? TemplateEdition
                    ?: return failed(ContentException(ContentException.Reason.INVALID_EDITION, TAG))
                // Image requests are only queued here and are not awaited, so downloaded can be
                // reported before every image is in the folder.
                saveImages(template, options.requestedPath, contentManager as? PSContentManager, cacheManager)
                // The store write runs on a background thread; only once it has finished does the
                // UI-thread block mark the edition and notify the callback.
                PSThreadManager.getInstance().submit {
                    (contentManager as? PSContentManager)?.store?.setDownloaded(template.editionGuid, true)
                    PSThreadManager.getInstance().submitOnUiThread {
                        // Checked again because a cancel can arrive while the store write is
                        // running.
                        if (cancelled) return@submitOnUiThread
                        template.setDownloaded(true)
                        callback.progress(edition.editionGuid, 1, 1)
                        callback.downloaded(template)
                    }
                }
            }

            override fun failed(e: ContentException?) {
                // A null exception becomes a generic EXCEPTION failure, so the callback always
                // gets a non-null one.
                if (!cancelled) callback.failed(e ?: ContentException(ContentException.Reason.EXCEPTION, TAG))
            }
        })
    }

    /** Keeps the pages' and their articles' images in the edition's folder, under their URLs' hashed names. */
    private fun saveImages(template: TemplateEdition, folder: String?, contentManager: PSContentManager?, cacheManager: PSCacheManager) {
        // Without a folder there is nowhere to keep the images, so none are requested.
        folder ?: return
        // For each page, its own image is collected, and for a TemplatePage also each article
        // image's full and small URL; null pages and lists add nothing.
        val urls = template.pages.orEmpty().flatMap { page ->
            listOf(page?.image) + (page as? TemplatePage)?.articles.orEmpty().flatMap { a -> a.images.orEmpty().flatMap { listOf(it.image, it.imageSmall) } }
        }
        // Nulls, empty strings and repeats are dropped, so an image shared by two articles is
        // fetched once.
        for (url in urls.filterNotNull().filter { it.isNotEmpty() }.distinct()) {
            // Each response's bytes are written through the cache manager on a background thread
            // under folder plus the URL's hashed name; a failed request is ignored.
            contentManager?.requestQueue?.add(BytesRequest(Request.Method.GET, url, null, { response ->
                PSThreadManager.getInstance().submit(ActionRunnable(4, cacheManager, CachedObject(folder + cacheManager.getHashedName(url), response.data)))
            }, { }))
        }
    }

    companion object {
        /**
         * Passed as the source of every ContentException raised here.
         */
        const val TAG = "PublishedEditionDownloader"
    }
}
