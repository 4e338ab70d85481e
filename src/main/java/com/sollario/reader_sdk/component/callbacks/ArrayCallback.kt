/*
 * Told the list a request for a fragment returned (e.g. all bookmarks), or why it failed.
 */
package com.sollario.reader_sdk.component.callbacks

import androidx.fragment.app.Fragment

abstract class ArrayCallback<T>(@Suppress("UNUSED_PARAMETER") owner: Fragment) {
    abstract fun onSuccess(output: MutableList<T>)

    abstract fun onFail(t: Throwable?)
}
