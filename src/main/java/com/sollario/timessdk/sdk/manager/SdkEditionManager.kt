/*
 * The SDK's edition manager: removes a downloaded edition (its record and pages) from the local
 * store and tells the listener when that is done.
 */
package com.sollario.timessdk.sdk.manager

import android.app.Application
import com.sollario.reader_sdk.component.content.BaseManager
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.content.PSContentManager
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.PageCollection
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.utilities.Listeners

class SdkEditionManager(application: Application, private val contentManager: PSContentManager) : BaseManager(application) {

    fun remove(collection: PageCollection, listener: Listeners.CompleteFailedListener?) {
        val guid = (collection as? ReaderEdition)?.editionGuid ?: collection.id
        contentManager.deleteEditionsByGuid(listOf(guid), object : IContentManager.IContentListListener<ReaderEdition> {
            override fun deliverContent(content: List<ReaderEdition>?) {
                listener?.complete()
            }

            override fun failed(e: ContentException?) {
                listener?.failed()
            }
        }, null)
    }
}
