/*
 * Told the result of an edition request: the edition once ready, or the failure. As a content
 * callback (ReaderManager.loadReader) it opens the edition itself.
 */
package com.sollario.reader_sdk.component.callbacks

import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition

interface EditionCallback : IContentCallback<ReaderEdition> {
    fun onReady(edition: ReaderEdition?)

    fun onFailed(edition: ReaderEdition?, exception: ContentException?)

    override fun complete(content: ReaderEdition) = onReady(content)

    override fun errorLoading(e: ContentException?) = onFailed(null, e)
}
