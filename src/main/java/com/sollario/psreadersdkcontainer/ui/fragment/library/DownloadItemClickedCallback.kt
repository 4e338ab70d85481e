/*
 * A downloaded edition tapped in the library was loaded for the reader: the reader opens on it;
 * a failure is reported.
 */
package com.sollario.psreadersdkcontainer.ui.fragment.library

import android.app.Activity
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.callbacks.IContentCallback
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition

class DownloadItemClickedCallback(private val activity: Activity? = null) : IContentCallback<ReaderEdition> {
    override fun complete(content: ReaderEdition) {
        activity?.let { ReaderManagerInstance.getInstance()?.loadSDKReader(it) }
    }

    override fun errorLoading(e: ContentException?) {
        ReaderManager.reportError(e ?: ContentException(ContentException.Reason.INVALID_EDITION, "SollaRioDownloadsFragment"))
    }
}
