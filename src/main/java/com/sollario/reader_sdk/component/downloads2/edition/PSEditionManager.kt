/*
 * The reader's edition manager: downloads an edition (the edition with its pages into the local
 * store, marked downloaded, then DOWNLOAD_EDITION_FINISHED goes out) and removes editions with
 * their pages from the store. The store work runs from ActionRunnables on the reader's background
 * threads (cases 6 and 7) and the listeners are told on the main thread (case 5).
 */
package com.sollario.reader_sdk.component.downloads2.edition

import android.app.Application
import com.sollario.reader_sdk.ActionRunnable
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.content.BaseManager
import com.sollario.reader_sdk.component.content.ContentOptions
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.content.PSContentManager
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.PageCollection
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.reader_sdk.component.threading.PSThreadManager
import com.sollario.utilities.Listeners

open class PSEditionManager(application: Application, protected val contentManager: PSContentManager) : BaseManager(application) {
    /** Listeners of the downloads and removals under way, by edition guid (main thread only). */
    private val listeners = HashMap<String, MutableList<Listeners.CompleteFailedListener?>>()

    private fun start(guid: String, listener: Listeners.CompleteFailedListener?): Boolean {
        val waiting = listeners[guid]
        waiting?.add(listener) ?: listeners.put(guid, mutableListOf(listener))
        return waiting == null
    }

    private fun finish(guid: String, done: Boolean) {
        listeners.remove(guid)?.forEach {
            if (done) PSThreadManager.getInstance().submitOnUiThread(ActionRunnable(5, this, it)) else it?.failed()
        }
    }

    /** Downloads the edition; the listener hears when it is kept on the device, or that it failed. */
    fun download(editionGuid: String, listener: Listeners.CompleteFailedListener?) {
        if (!start(editionGuid, listener)) return
        contentManager.getEdition(editionGuid, ContentOptions(), IContentManager.ContentCallback<ReaderEdition> { edition, e ->
            if (edition != null) {
                PSThreadManager.getInstance().submit(ActionRunnable(7, this, edition))
            } else {
                e?.let { ReaderManager.reportError(it) }
                finish(editionGuid, false)
            }
        })
    }

    /** Removes the edition and its pages from the store; the listener hears when it is done. */
    fun remove(collection: PageCollection, listener: Listeners.CompleteFailedListener?) {
        val guid = (collection as? ReaderEdition)?.editionGuid ?: collection.id ?: return
        if (start(guid, listener)) PSThreadManager.getInstance().submit(ActionRunnable(6, this, listOf(guid)))
    }

    companion object {
        const val TAG = "PS_EditionManager"

        @JvmStatic
        fun notifyCompleteListener(manager: PSEditionManager?, listener: Listeners.CompleteFailedListener?) {
            listener?.complete()
        }

        /** Deletes the editions (guids) from the store, then tells their listeners. */
        @JvmStatic
        fun processEditionList(manager: PSEditionManager?, editionGuids: List<String?>?) {
            manager ?: return
            val guids = editionGuids.orEmpty().filterNotNull()
            manager.contentManager.deleteEditionsByGuid(guids, object : IContentManager.IContentListListener<ReaderEdition> {
                override fun deliverContent(content: List<ReaderEdition>?) = guids.forEach { manager.finish(it, true) }

                override fun failed(e: ContentException?) = guids.forEach { manager.finish(it, false) }
            }, null)
        }

        /** A fetched edition is kept: marked downloaded in the store, the app told, its listeners too. */
        @JvmStatic
        fun processPageCollection(manager: PSEditionManager?, pageCollection: PageCollection?) {
            val edition = pageCollection as? ReaderEdition ?: return
            val guid = edition.editionGuid ?: return
            manager?.contentManager?.store?.setDownloaded(guid, true)
            edition.setDownloaded(true)
            PSThreadManager.getInstance().submitOnUiThread {
                ReaderManagerInstance.getInstance()?.actionManager?.notify(Action(Action.ActionName.DOWNLOAD_EDITION_FINISHED, TAG)
                    .addParam(Action.ActionParam.EDITION_GUID, guid))
                manager?.finish(guid, true)
            }
        }
    }
}
