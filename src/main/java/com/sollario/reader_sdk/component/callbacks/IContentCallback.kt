/*
 * Told the result of one content request: the content, or the error that stopped it.
 */
package com.sollario.reader_sdk.component.callbacks

import com.sollario.reader_sdk.component.`object`.content.ContentException

interface IContentCallback<T> {
    fun complete(content: T)

    fun errorLoading(e: ContentException?)
}
