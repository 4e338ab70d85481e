/*
 * An edition tapped in the archive was loaded for the reader: the reader opens; a failure is
 * reported and the progress bar hidden.
 */
package com.sollario.readerui.activity

import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.callbacks.IContentCallback
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition

class AdapterItemClickedListener(private val activity: PSArchiveActivity) : IContentCallback<ReaderEdition> {
    override fun complete(content: ReaderEdition) {
        ReaderManagerInstance.getInstance()?.loadSDKReader(activity)
    }

    override fun errorLoading(e: ContentException?) {
        ReaderManager.reportError(e ?: ContentException(ContentException.Reason.INVALID_EDITION, "PSArchiveActivity"))
        activity.hideProgressBar()
    }
}
