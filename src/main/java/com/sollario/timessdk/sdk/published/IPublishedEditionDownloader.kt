/*
 * Downloads one published edition and reports through the callback; built by reflection, so each
 * downloader has a public constructor without arguments.
 */
package com.sollario.timessdk.sdk.published

import android.content.Context
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.downloads2.cache.PSCacheManager
import com.sollario.reader_sdk.component.downloads2.path.PSPathManager
import com.sollario.reader_sdk.component.parser.PSParserManager
import com.sollario.timessdk.data.model.PublishedEdition

interface IPublishedEditionDownloader {
    fun cancelDownload()

    fun setDownloadOnWifiOnly(downloadOnWifiOnly: Boolean)

    fun download(
        context: Context,
        edition: PublishedEdition,
        contentManager: IContentManager?,
        parserManager: PSParserManager?,
        pathManager: PSPathManager?,
        cacheManager: PSCacheManager,
        callback: DownloadPublishedEditionCallback
    )
}
