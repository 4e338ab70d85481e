/*
 * The reader's texts that the app may replace with its own translations: the double-page prompt's
 * descriptions for adding and removing a bookmark. Null (or empty) means the reader's own strings.
 */
package com.sollario.reader_sdk.util

class PSLanguageTranslations private constructor() {
    var dpsDescriptionBookmark: String? = null
    var dpsDescriptionRemoveBookmark: String? = null

    companion object {
        private val instance = PSLanguageTranslations()

        @JvmStatic
        fun getInstance(): PSLanguageTranslations = instance
    }
}
