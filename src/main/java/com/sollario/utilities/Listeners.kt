/*
 * Callback types shared by the app's libraries.
 */
package com.sollario.utilities

class Listeners {
    /** Told once that a step finished or failed. */
    interface CompleteFailedListener {
        fun complete()
        fun failed()
    }
}
