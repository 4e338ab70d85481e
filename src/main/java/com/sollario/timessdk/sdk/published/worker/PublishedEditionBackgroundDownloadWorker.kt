/*
 * Background work, second step (after the list refresh): downloads the edition of its input
 * ("editionguid") from the application's refreshed list, and succeeds once it is downloaded.
 */
package com.sollario.timessdk.sdk.published.worker

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.template.TemplateEdition
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.timessdk.util.IPublishedEditionListener
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Blocks its worker thread while the download runs on the main thread, then turns the outcome into
 * a WorkManager result.
 */
class PublishedEditionBackgroundDownloadWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        // Without an SDK manager or an edition guid the work fails outright instead of being
        // retried.
        val manager = SdkManagerInstance.sdkManager?.publishedEditionsManager ?: return Result.failure()
        val editionGuid = inputData.getString("editionguid") ?: return Result.failure()
        val done = CountDownLatch(1)
        var downloaded = false
        // The manager's lookup and download are started on the main looper; the worker thread only
        // waits on the latch.
        Handler(Looper.getMainLooper()).post {
            // Looks up the edition in the list model for the input's application guid, which the
            // refresh step has just fetched.
            val edition = manager.findEditionByGuid(editionGuid, manager.findEditionsModel(inputData.getString("applicationGuid")))
            val listener = object : IPublishedEditionListener {
                override fun downloaded(edition: TemplateEdition?) {
                    // Counts as success only when a non-null edition is handed over.
                    downloaded = edition != null
                    done.countDown()
                }

                override fun failed(e: ContentException) = done.countDown()
            }
            // With no such edition, or when downloadEdition returns false, the latch is released
            // at once, so the work fails instead of waiting out the timeout.
            if (edition == null || !manager.downloadEdition(edition, listener, null, false)) done.countDown()
        }
        // Waits at most WAIT_SECONDS (60); after a timeout downloaded is still false and the work
        // fails.
        done.await(PublishedEditionListRefreshWorker.WAIT_SECONDS, TimeUnit.SECONDS)
        return if (downloaded) Result.success() else Result.failure()
    }
}
