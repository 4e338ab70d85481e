/*
 * Background work, first step: fetches the application's published-editions list again (for the
 * account and application guids of its input) and succeeds once it has arrived.
 */
package com.sollario.timessdk.sdk.published.worker

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.timessdk.data.model.PublishedEditionsModel
import com.sollario.timessdk.util.PublishedEditionsListener
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Blocks its worker thread while the list fetch runs on the main thread, and reports whether a
 * list arrived.
 */
class PublishedEditionListRefreshWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        // No SDK manager means failure, not a retry.
        val manager = SdkManagerInstance.sdkManager?.publishedEditionsManager ?: return Result.failure()
        val applicationGuid = inputData.getString("applicationGuid")
        val done = CountDownLatch(1)
        var result: PublishedEditionsModel? = null
        Handler(Looper.getMainLooper()).post {
            // The application guid is passed both as the first argument and as the
            // fourth-from-last; the account guid comes from the input as "accountGuid".
            manager.fetchEditions(applicationGuid, inputData.getString("accountGuid"), applicationGuid, null,
                object : PublishedEditionsListener {
                    override fun loaded(model: PublishedEditionsModel?) {
                        // A null model is stored as null and leads to a retry, just like a
                        // failure.
                        result = model
                        done.countDown()
                    }

                    override fun failed(e: ContentException) = done.countDown()
                })
        }
        // Waits at most WAIT_SECONDS; if nothing arrives in that time, result stays null.
        done.await(WAIT_SECONDS, TimeUnit.SECONDS)
        // A missing list asks WorkManager to retry this step later, whereas a failed download step
        // only fails.
        return if (result != null) Result.success() else Result.retry()
    }

    companion object {
        /**
         * Shared with the download step as its own waiting limit.
         */
        const val WAIT_SECONDS = 60L
    }
}
