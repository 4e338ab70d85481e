/*
 * The archive screen's publication load: its editions go to PSArchiveActivity.setEditions; a
 * failure hides the progress bar and is reported.
 */
package com.sollario.readerui.activity

import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.callbacks.IContentCallback
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.ReaderPublication

class ContentListener(private val activity: PSArchiveActivity) : IContentCallback<ReaderPublication> {
    override fun complete(content: ReaderPublication) {
        activity.setEditions(content.editions?.toMutableList())
    }

    override fun errorLoading(e: ContentException?) {
        activity.hideProgressBar()
        ReaderManager.reportError(e ?: ContentException(ContentException.Reason.INVALID_EDITION, "PSArchiveActivity"))
    }
}
