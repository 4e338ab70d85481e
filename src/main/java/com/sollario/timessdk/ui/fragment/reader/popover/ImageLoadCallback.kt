/*
 * Result of a popover image load: a failed load is reported.
 */
package com.sollario.timessdk.ui.fragment.reader.popover

import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.listener.Listeners

class ImageLoadCallback : Listeners.SimpleResult {
    override fun onResult(success: Boolean) {
        if (!success) ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, "ImageLoadCallback"))
    }
}
