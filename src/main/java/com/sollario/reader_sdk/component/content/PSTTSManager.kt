/*
 * The reader's text-to-speech manager: holds the content being read aloud and hands it to a
 * content listener (from a posted ActionRunnable, case 3).
 */
package com.sollario.reader_sdk.component.content

import com.sollario.reader_sdk.component.`object`.content.IContent

class PSTTSManager {
    /** The content being read aloud. */
    var content: IContent? = null

    companion object {
        @JvmStatic
        fun notifyContentListener(manager: PSTTSManager?, listener: IContentManager.IContentListener?) {
            listener?.deliverContent(manager?.content)
        }
    }
}
