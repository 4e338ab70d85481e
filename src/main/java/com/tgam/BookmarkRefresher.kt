/*
 * Work posted to a view's queue, by kind: 8 refreshes a published edition's loading screen once
 * the SDK is ready (header image and edition name), and looks again later while it is not;
 * 14 hands an article media popover's gallery its adapter once the gallery view is laid out.
 */
package com.tgam

import com.sollario.timessdk.SdkManagerInstance
import com.sollario.timessdk.ui.fragment.published.PublishedEditionLoadingScreen
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentArticleMedia

class BookmarkRefresher(val target: Any?, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            8 -> {
                val screen = target as PublishedEditionLoadingScreen
                if (!screen.isAdded) return
                if (SdkManagerInstance.sdkManager?.isActive == true) {
                    screen.loadHeaderImage()
                    screen.updateEditionName()
                } else {
                    screen.postUpdate()
                }
            }
            14 -> {
                val media = target as FragmentArticleMedia
                media.galleryView?.adapter = media.galleryAdapter
            }
        }
    }
}
