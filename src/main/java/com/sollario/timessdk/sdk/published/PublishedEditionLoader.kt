/*
 * Loads a downloaded published edition's contents (the template edition with its sections and
 * pages) from the local store for the reader; an edition not stored yet is fetched, unless
 * Wi-Fi-only downloads are set and there is no Wi-Fi.
 */
package com.sollario.timessdk.sdk.published

import android.content.Context
import com.sollario.reader_sdk.component.content.ContentOptions
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.content.PSContentManager
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.parser.PSParserManager
import com.sollario.timessdk.data.model.PublishedEdition
import com.sollario.utilities.NetworkUtils

class PublishedEditionLoader {
    var downloadOnWifiOnly = false

    fun load(
        context: Context?,
        edition: PublishedEdition,
        callback: EditionContentsCallback,
        contentManager: IContentManager?,
        parserManager: PSParserManager?
    ) {
        val stored = (contentManager as? PSContentManager)?.store?.isDownloaded(edition.editionGuid.orEmpty()) == true
        if (!stored && downloadOnWifiOnly && !NetworkUtils.isWifiConnected(context)) {
            return callback.failed(ContentException(ContentException.Reason.CONNECTION_ERROR, TAG))
        }
        val options = ContentOptions().apply {
            pageType = PSContentManager.TEMPLATE
            uniqueId = edition.publicationGuid
        }
        contentManager?.getEdition(edition.editionGuid, options, callback)
    }

    companion object {
        const val TAG = "PublishedEditionLoader"
    }
}
