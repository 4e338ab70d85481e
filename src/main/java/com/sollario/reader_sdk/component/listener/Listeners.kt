/*
 * Small callback types of the reader SDK.
 */
package com.sollario.reader_sdk.component.listener

class Listeners {
    /** Told once whether a step (initialising the reader, switching the theme) succeeded. */
    fun interface SimpleResult {
        fun onResult(success: Boolean)
    }
}
