/*
 * Shows the media of one article in a gallery popover. setupArguments stores the page id, and
 * loadContent asks the reader's content manager for the template article with that id from the
 * database. ArticlesListener passes the result to setupMedia, which builds the gallery adapter and
 * either shows a pager or hides the gallery. galleryAdapter, galleryView, pagePosition, showPager
 * and hideGallery come from StandaloneContentFragment. Closing sends CLOSE_VIEW, and destroying
 * the view releases the reader touch block that is tagged MEDIA_VIEW.
 */
package com.sollario.timessdk.ui.fragment.reader.popover

import android.os.Bundle
import android.text.TextUtils
import androidx.fragment.app.FragmentStatePagerAdapter

import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.content.ContentOptions
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.IContent
import com.sollario.reader_sdk.component.`object`.content.template.TemplateArticle
import com.sollario.timessdk.ui.adapter.gallery.ArticleMediaGalleryAdapter
import com.sollario.timessdk.ui.fragment.reader.StandaloneContentFragment
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R
import com.tgam.BookmarkRefresher

open class FragmentArticleMedia : StandaloneContentFragment() {

    /**
     * Comes from the "currentpageid" argument and is cleared in onDestroyView. While it is null,
     * loadContent requests nothing.
     */
    var pageId: String? = null

    final override fun getLayout(): Int {
        return R.layout.fragment_reader_article_media

    }

    final override fun loadContent() {
        try {
            val currentPageId = pageId
            // A null or empty id skips the request entirely, so neither listener callback runs and
            // the gallery is left untouched.
            if (null != currentPageId && !TextUtils.isEmpty(currentPageId)) {
                val idList: ArrayList<String> = ArrayList()
                idList.add(currentPageId)
                idList.trimToSize()
                // The request is made with a single-id list and default options, and its result
                // arrives through ArticlesListener rather than as a return value.
                ReaderManagerInstance.getInstance().getContentManager().getTemplateArticlesFromDb(idList, ContentOptions(), ArticlesListener(this))
            }
        } catch (ex: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, ex))
        }
    }

    final override fun onDestroyView() {
        try {
            // The touch block is released with FLAG false before super.onDestroyView runs, so the
            // reader is notified while this fragment still holds its view.
            Action(Action.ActionName.BLOCK_READER_TOUCH, "MEDIA_VIEW").apply { addParam(Action.ActionParam.FLAG, false) }.run {
                ReaderManagerInstance.getInstance().actionManager.notify(this)
            }
        } catch (ex: Exception) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, ex))
        }
        super.onDestroyView()

        // pageId is cleared only after the superclass teardown, so a later loadContent without new
        // arguments does nothing.
        pageId = null
    }

    final override fun setupArguments(args: Bundle?) {
        super.setupArguments(args)
        try {
            // Yields null when args is null or the key is absent.
            pageId = args?.getString("currentpageid", null)
        } catch (ex: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, ex))
        }
    }

    final override fun closeView() {
        try {
            Action(Action.ActionName.CLOSE_VIEW, "MEDIA_VIEW").run { ReaderManagerInstance.getInstance().actionManager.notify(this) }
        } catch (ex: Exception) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, ex))
        }
    }

    fun setupMedia(contentList: List<IContent>){
        try {
            // Only the first item is used. An empty list throws IndexOutOfBoundsException and a
            // non-article item throws ClassCastException, and both are caught and reported below.
            // A null first item returns without touching the gallery.
            val templateArticle = contentList[0] as TemplateArticle? ?: return
            val imageList: ArrayList<Any?> = ArrayList()
            imageList.addAll(templateArticle.getMedia())
            imageList.trimToSize()
            // With 3 media items the adapter is built and showPager(3, pagePosition or 0) runs.
            // With 1 item the adapter is still built but the gallery is hidden. With 0 items only
            // hideGallery runs.
            if(imageList.size > 0) {
                galleryAdapter = ArticleMediaGalleryAdapter(childFragmentManager, imageList, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT).also {
                    it.editionGuid = templateArticle.editionGuid
                }
                // Posting puts this BookmarkRefresher on galleryView's message queue, so it runs
                // after the current call rather than inline, and not at all if galleryView is
                // null.
                galleryView?.post(BookmarkRefresher(this, 14))
                if(imageList.size > 1) showPager(imageList.size, pagePosition ?: 0) else hideGallery()
            } else{
                hideGallery()
            }
        } catch (ex: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, ex))
        }
    }

    /**
     * Inner Classes
     *
     */

    private class ArticlesListener internal constructor(private val fragment: FragmentArticleMedia): IContentManager.IContentListListener<IContent> {

        override fun deliverContent(contentList: List<IContent>?) {
            if (null != contentList && !fragment.isDetached && !fragment.isRemoving) {
                fragment.setupMedia(contentList)
            }
        }

        override fun failed(ex: ContentException?) {
            // A failure only logs the stack trace and hides the gallery. It is not passed to
            // ReaderManager.reportError.
            ex?.printStackTrace()
            if (!fragment.isDetached && !fragment.isRemoving) {
                fragment.hideGallery()
            }
        }
    }
}
