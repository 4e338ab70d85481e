/*
 * Guards for work that must not run on the main thread (disk and network).
 */
package com.sollario.utilities

import android.os.Looper

object ThreadUtils {
    @JvmStatic
    fun checkNotMainThread() {
        check(Looper.myLooper() != Looper.getMainLooper()) { "Must not be called on the main thread" }
    }
}
