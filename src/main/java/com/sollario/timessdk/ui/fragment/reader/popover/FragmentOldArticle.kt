/*
 * Shows one stored template page inside a bookmark-style reader popover, with a close button and
 * an update button. Arguments supply a page id and an edition id. setupViews connects both buttons
 * to OldArticleClickListener, and loadContentFromDb asks the content manager for that single page.
 * onLoadFinished posts a follow-up task to the pager, and notifyListener passes the edition id
 * back to the host. Every step catches any Throwable and reports it through
 * ReaderManager.reportError rather than letting it escape.
 */
package com.sollario.timessdk.ui.fragment.reader.popover

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import clicklisteners.OldArticleClickListener
import com.google.android.datatransport.runtime.scheduling.jobscheduling.PageChangedRunnable
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.content.ContentOptions
import com.sollario.reader_sdk.component.`object`.content.BaseReaderPage
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.timessdk.ui.fragment.reader.bookmark.BookmarkReader
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

open class FragmentOldArticle : BookmarkReader() {

    /**
     * Read from "arg_pageId". It is the only page requested by loadContentFromDb; while null, the
     * request list is empty.
     */
    var pageId: String? = null
    /**
     * Read from "arg_edition_id" and handed unchanged, possibly null, to the listener in
     * notifyListener.
     */
    var editionId: String? = null

    var closeButton: View? = null
    /**
     * Optional; when null, notifyListener does nothing.
     */
    var listener: IOldContentListener? = null
    /** The reader activity's close callback. */
    var delegate: DismissDelegate? = null

    interface DismissDelegate {
        fun onClosePopup()
    }

    /** The reader-with-toolbar's listener: onClick asks for the update, onDismiss closes. */
    interface Listener : IOldContentListener {
        fun onDismiss()
        fun onClick()
        override fun onEditionSelected(editionId: String?) = onClick()
    }

    final override fun getLayout(): Int = R.layout.fragment_template_oldcontent

    final override fun setupArguments(arguments: Bundle?) {
        super.setupArguments(arguments)
        arguments?.let {
            try {
                if (it.containsKey("arg_pageId")) {
                    // The safe cast yields null for a non-String value, so a value of the wrong
                    // type clears the field instead of throwing.
                    pageId = it.get("arg_pageId") as? String
                }
                if (it.containsKey("arg_edition_id")) {
                    editionId = it.get("arg_edition_id") as? String
                }
            } catch (throwable: Throwable) {
                ReaderManager.reportError(
                    ContentException(
                        ContentException.Reason.EXCEPTION,
                        javaClass.simpleName,
                        throwable
                    )
                )
            }
        }
    }

    /**
     * Setup view elements.
     */
    final override fun setupViews(root: View?) {
        super.setupViews(root)

        root?.let {
            try {
                closeButton = it.findViewById(R.id.oldContent_closeButton)
                // The close button sends code 0 and the update button sends code 1; both listeners
                // hold this fragment so they can act on it.
                closeButton?.setOnClickListener(
                    OldArticleClickListener(
                        this,
                        0
                    )
                )
                val updateButton = root.findViewById<AppCompatButton>(R.id.oldContent_updateButton)
                updateButton?.setOnClickListener(
                    OldArticleClickListener(
                        this,
                        1
                    )
                )
            } catch (throwable: Throwable) {
                ReaderManager.reportError(
                    ContentException(
                        ContentException.Reason.EXCEPTION,
                        javaClass.simpleName,
                        throwable
                    )
                )
            }

        }
    }

    /**
     * Load pages to be shown in the Reader.
     */
    final override fun loadContentFromDb() {
        try {
            showProgress()

            val options = ContentOptions()
            // Only pages of type "template" are asked for.
            options.pageType = "template"

            // Holds at most one id, so a null pageId sends an empty list to the content manager.
            val pageIds = ArrayList<String>()
            pageId?.let {
                pageIds.add(it)
            }
            pageIds.trimToSize()

            // Results go to LoadContentFromDbCallback, which receives this fragment; showProgress
            // has already run by this point.
            ReaderManagerInstance.getInstance().contentManager.getPageListFromDb(
                pageIds,
                options,
                LoadContentFromDbCallback(this)
            )
        } catch (throwable: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    javaClass.simpleName,
                    throwable
                )
            )
        }
    }

    /**
     * Posts a follow-up task on the reader view once loading has finished.
     */
    final override fun onLoadFinished() {
        try {
            // With a null readerPager nothing is posted; otherwise the task runs later on the
            // view's UI thread.
            readerPager?.post(PageChangedRunnable(1))
        } catch (throwable: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    javaClass.simpleName,
                    throwable
                )
            )
        }
    }

    /** Shows the pages read for this popover. */
    fun showPages(pages: MutableList<BaseReaderPage>?) {
        this.pages = pages
        loadContent()
    }

    /**
     * Notify the listener with the edition id.
     */
    fun notifyListener() {
        try {
            listener?.onEditionSelected(editionId)
        } catch (throwable: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    javaClass.simpleName,
                    throwable
                )
            )
        }
    }
}
