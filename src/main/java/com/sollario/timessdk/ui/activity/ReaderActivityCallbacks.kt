/*
 * What the published and bookmarked reader screens are told as an edition loads: a download's
 * progress, end or failure, a stored edition's contents, the reader's first load, and the
 * edition of the bookmarked page shown.
 */
package com.sollario.timessdk.ui.activity

import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.listener.ReaderLoadListener
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.IContent
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.reader_sdk.component.`object`.content.template.TemplateEdition
import com.sollario.timessdk.data.model.PublishedEdition
import com.sollario.timessdk.util.IPublishedEditionListener
import com.sollario.timessdk.util.ITemplateEditionListener
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

/** Opens the downloaded edition in the reader. */
private fun PublishedEditionReaderActivity.showDownloaded(edition: TemplateEdition?) {
    runOnUiThread {
        if (edition != null && !isDestroyed) {
            mCurrentEdition = edition
            resetFooterProgress()
            reloadContent()
        }
    }
}

/** A download's progress goes to the footer's progress bar; the downloaded edition opens. */
class PublishedEditionDownloadSuccessListener(val activity: PublishedEditionReaderActivity) : IPublishedEditionListener {
    override fun progress(editionGuid: String?, progress: Int, max: Int) {
        activity.updateFooterProgress(progress, max, editionGuid)
    }

    override fun downloaded(edition: TemplateEdition?) = activity.showDownloaded(edition)
}

/** A failed download closes the loading screen and says why. */
class PublishedEditionDownloadErrorListener(val activity: PublishedEditionReaderActivity) : ITemplateEditionListener {
    override fun loaded(edition: TemplateEdition?) {}

    override fun failed(e: ContentException?) {
        ReaderManager.reportError(e)
        activity.runOnUiThread {
            activity.hideLoadingScreen()
            activity.showErrorMessage(activity.getString(R.string.error_opening_title), activity.getString(R.string.error_opening_failed))
        }
    }
}

/** A newer @current edition, downloaded in place of the stored one, opens. */
class PublishedEditionDownloadedCallback(val activity: PublishedEditionReaderActivity, val edition: PublishedEdition) : IPublishedEditionListener {
    override fun downloaded(edition: TemplateEdition?) = activity.showDownloaded(edition)

    override fun failed(e: ContentException) = PublishedEditionDownloadErrorListener(activity).failed(e)
}

/** The stored edition's contents open in the reader. */
class PublishedEditionLoadedCallback(val activity: PublishedEditionReaderActivity) : ITemplateEditionListener {
    override fun loaded(edition: TemplateEdition?) = activity.showDownloaded(edition)

    override fun failed(e: ContentException?) = PublishedEditionDownloadErrorListener(activity).failed(e)
}

/** An edition that is not in the published feed opens as the store (or the server) gives it. */
class PublishedEditionContentListener(val activity: PublishedEditionReaderActivity) : IContentManager.IContentListener {
    override fun deliverContent(content: IContent?) {
        activity.runOnUiThread {
            if (content is ReaderEdition && !activity.isDestroyed) {
                activity.mCurrentEdition = content
                activity.reloadContent()
            }
        }
    }

    override fun failed(e: ContentException?) {
        activity.runOnUiThread { activity.onContentException(e) }
    }
}

/** The reader shows the edition: the loading screen goes and the bars come back. */
class PublishedEditionCompleteLoadingListener(val activity: PublishedEditionReaderActivity) : ReaderLoadListener {
    override fun onLoaded() {
        activity.runOnUiThread {
            activity.hideLoadingScreen()
            activity.showNavBar()
        }
    }
}

/** The edition of the bookmarked page shown becomes the screen's edition (for its actions). */
class EditionRequestCallback(val activity: BookmarkedEditionReaderActivity) : IContentManager.IContentListener {
    override fun deliverContent(content: IContent?) {
        (content as? ReaderEdition)?.let { BookmarkedEditionReaderActivity.setCurrentEdition(activity, it) }
    }
}
