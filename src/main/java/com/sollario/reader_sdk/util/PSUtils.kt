/*
 * Small helpers of the reader SDK: toasts, string checks and compound keys.
 */
package com.sollario.reader_sdk.util

import android.content.Context
import android.widget.Toast

object PSUtils {
    const val SEPARATOR = "_"

    @JvmStatic
    @JvmOverloads
    fun displayToast(context: Context?, message: String?, length: Int = Toast.LENGTH_SHORT) {
        if (context != null && !message.isNullOrEmpty()) Toast.makeText(context, message, length).show()
    }

    /** A string that is not null, empty or blank. */
    @JvmStatic
    fun isValidString(value: String?): Boolean = !value.isNullOrBlank()

    /** One key from two parts: ("guid", "Sport") is "guid_Sport". */
    @JvmStatic
    fun insertSeparator(first: String?, second: String?): String = "$first$SEPARATOR$second"

    /** Options for a publication's editions: the publication, today's date (dd/MM/yy), downloaded ones only or not. */
    @JvmStatic
    fun createDefaultPublicationContentOptions(publicationId: String?, downloaded: Boolean) =
        com.sollario.reader_sdk.component.content.ContentOptions().apply {
            uniqueId = publicationId
            date = java.text.SimpleDateFormat("dd/MM/yy", java.util.Locale.ENGLISH).format(java.util.Date())
            this.downloaded = downloaded
        }
}
