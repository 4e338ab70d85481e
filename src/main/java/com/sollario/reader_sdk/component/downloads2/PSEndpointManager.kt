/*
 * Builds the content addresses on the content server that R.string.ps_urls_contentServer names
 * (a content server on this machine in development and tests).
 */
package com.sollario.reader_sdk.component.downloads2

import android.content.Context
import android.net.Uri
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

class PSEndpointManager(context: Context) : IEndpointManager {
    private val base: Uri = Uri.parse(context.getString(R.string.ps_urls_contentServer))

    private fun path(vararg segments: String?): Uri.Builder =
        base.buildUpon().apply { segments.forEach { appendPath(it.orEmpty()) } }

    override fun getPublicationEditionsEndpoint(publicationId: String?, date: String?): Uri =
        path("publications", publicationId, "editions").apply {
            if (!date.isNullOrEmpty()) appendQueryParameter("date", date)
        }.build()

    override fun getEditionEndpoint(editionGuid: String?): Uri = path("editions", editionGuid).build()

    override fun getSearchEndpoint(editionGuid: String?, query: String?): Uri =
        path("editions", editionGuid, "search").appendQueryParameter("q", query.orEmpty()).build()

    override fun getPageJpgEndpoint(pageId: String?, lastModified: Long): Uri =
        path("pages", "$pageId.jpg").appendQueryParameter("v", lastModified.toString()).build()

    /** Encrypted pages are served the same way; access is checked before a page is shown. */
    override fun getPageJpgEndpoint(pageId: String?, isEncrypted: Boolean, lastModified: Long): Uri =
        getPageJpgEndpoint(pageId, lastModified)

    override fun getShareLink(editionGuid: String?, pageNum: Int): Uri =
        path("share", editionGuid, pageNum.toString()).build()
}
