/*
 * Turns the JSON text of a feed or of stored content into the app's model classes.
 */
package com.sollario.reader_sdk.component.parser

import com.google.gson.Gson

class PSParserManager {
    private val gson = Gson()

    /** The object of the given class the JSON text describes. */
    fun <T> parse(json: String?, type: Class<T>): T? = if (json.isNullOrEmpty()) null else gson.fromJson(json, type)
}
