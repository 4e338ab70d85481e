/*
 * The downloader for a premium request when the user is not a premium subscriber: an edition that
 * is not published yet is refused; a published one downloads as usual.
 */
package com.sollario.timessdk.sdk

import android.content.Context
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.downloads2.cache.PSCacheManager
import com.sollario.reader_sdk.component.downloads2.path.PSPathManager
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.parser.PSParserManager
import com.sollario.timessdk.data.model.PublishedEdition
import com.sollario.timessdk.sdk.published.DownloadPublishedEditionCallback
import com.sollario.timessdk.sdk.published.PublishedEditionDownloader

class UnpublishedEditionDownloader : PublishedEditionDownloader() {
    override fun download(
        context: Context,
        edition: PublishedEdition,
        contentManager: IContentManager?,
        parserManager: PSParserManager?,
        pathManager: PSPathManager?,
        cacheManager: PSCacheManager,
        callback: DownloadPublishedEditionCallback
    ) {
        if (edition.isPublished != true) {
            return callback.failed(ContentException(ContentException.Reason.INVALID_EDITION, TAG))
        }
        super.download(context, edition, contentManager, parserManager, pathManager, cacheManager, callback)
    }

    companion object {
        const val TAG = "UnpublishedEditionDownloader"
    }
}
