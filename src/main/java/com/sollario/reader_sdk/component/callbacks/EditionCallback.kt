/*
 * Told the result of an edition request: the edition once ready, or the failure.
 */
package com.sollario.reader_sdk.component.callbacks

import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition

interface EditionCallback {
    fun onReady(edition: ReaderEdition?)

    fun onFailed(edition: ReaderEdition?, exception: ContentException?)
}
