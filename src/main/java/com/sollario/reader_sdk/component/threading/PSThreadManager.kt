/*
 * The reader's threads: background work on a small pool, UI work posted to the main thread.
 */
package com.sollario.reader_sdk.component.threading

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class PSThreadManager private constructor() {
    private val executor: ExecutorService = Executors.newFixedThreadPool(2) { r ->
        Thread(r, "PSThreadManager").apply { isDaemon = true }
    }
    private val uiHandler = Handler(Looper.getMainLooper())

    fun submit(task: Runnable): Future<*> = executor.submit(task)

    fun submitOnUiThread(task: Runnable) {
        uiHandler.post(task)
    }

    companion object {
        private val shared by lazy { PSThreadManager() }

        @JvmStatic
        fun getInstance(): PSThreadManager = shared
    }
}
