/*
 * Small screen helpers of the reader SDK: opening an edition in the reader.
 */
package com.sollario.reader_sdk.util

import android.app.Activity
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.reader_sdk.component.content.ContentOptions

object UiHelper {
    /** Opens the edition in the reader at its first page. */
    @JvmStatic
    fun openEdition(activity: Activity?, edition: ReaderEdition?) {
        ReaderManagerInstance.getInstance()?.loadReader(activity, edition, ContentOptions(), null)
    }
}
