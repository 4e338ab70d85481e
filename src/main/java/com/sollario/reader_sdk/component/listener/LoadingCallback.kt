/*
 * Told by a screen when its content has loaded; the flag says whether the content came from the
 * network (true) or was already at hand (false).
 */
package com.sollario.reader_sdk.component.listener

fun interface LoadingCallback {
    fun loaded(fromNetwork: Boolean)
}
