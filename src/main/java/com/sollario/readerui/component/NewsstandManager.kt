/*
 * The newsstand's manager. Its companion reports errors for the newsstand screens: reportError and
 * reportException pass them to the reader SDK's error report, logException and logError only log
 * a failure the screen recovers from.
 */
package com.sollario.readerui.component

import android.util.Log
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.`object`.content.ContentException

class NewsstandManager<EDITION_TYPE, PUBLICATION_TYPE> {

    companion object {
        const val TAG = "PS_NewsstandManager"

        @JvmStatic
        fun reportError(e: ContentException) = ReaderManager.reportError(e)

        @JvmStatic
        fun reportException(e: ContentException) = ReaderManager.reportError(e)

        @JvmStatic
        fun logException(e: ContentException) {
            Log.w(TAG, e.message, e.internalException)
        }

        @JvmStatic
        fun logError(e: ContentException) {
            Log.w(TAG, e.message, e.internalException)
        }
    }
}
