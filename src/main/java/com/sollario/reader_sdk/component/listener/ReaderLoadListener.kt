/*
 * Told when the reader has finished loading an edition it was asked to show.
 */
package com.sollario.reader_sdk.component.listener

fun interface ReaderLoadListener {
    fun onLoaded()
}
