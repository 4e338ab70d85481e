/*
 * Told an application's published-editions list, or why it could not be had.
 */
package com.sollario.timessdk.util

import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.timessdk.data.model.PublishedEditionsModel

interface PublishedEditionsListener {
    fun loaded(model: PublishedEditionsModel?)

    fun failed(e: ContentException)
}
