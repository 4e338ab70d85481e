/*
 * The reader's bookmarks: a bookmarked page is kept in the local store (with a copy of the page,
 * so it stays when its edition is deleted). Adding or removing one tells the app through the
 * BOOKMARK_ADDED / BOOKMARK_REMOVED actions.
 */
package com.sollario.reader_sdk.component.bookmarks

import androidx.lifecycle.Observer
import com.google.gson.Gson
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.callbacks.ArrayCallback
import com.sollario.reader_sdk.component.content.ContentOptions
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.content.PSContentManager
import com.sollario.reader_sdk.component.listener.Listeners
import com.sollario.reader_sdk.component.`object`.content.BaseReaderPage
import com.sollario.reader_sdk.component.`object`.content.Bookmark
import com.sollario.reader_sdk.component.`object`.content.EditionPageBookmark
import com.sollario.reader_sdk.component.`object`.content.PageCollection
import com.sollario.reader_sdk.component.`object`.content.template.TemplatePage
import com.sollario.reader_sdk.component.threading.PSThreadManager

/**
 * Adds and removes page bookmarks in the content manager's store and lists the bookmarked pages.
 * toggleBookmark and removeBookmark first check the page id, then hand over to change. change
 * writes the store on a background thread, then returns to the UI thread to set the page's flag,
 * notify the action manager and call the listener. Reads go through the content manager's
 * getPageListFromDb with the bookmarked option set.
 */
class PSBookmarkManager(private val contentManager: PSContentManager) {
    private val store = contentManager.store

    /** Bookmarks the page, or removes its bookmark when it has one (isBookmark: a bookmark action). */
    fun toggleBookmark(page: BaseReaderPage?, collection: PageCollection?, isBookmark: Boolean, listener: Listeners.SimpleResult?) {
        // A page without an id is answered with false at once; the trailing ?: Unit keeps the
        // return type when there is no listener.
        page?.pageId ?: return listener?.onResult(false) ?: Unit
        // When isBookmark is false nothing is written and the listener hears false.
        if (!isBookmark) return listener?.onResult(false) ?: Unit
        // The direction comes from the store, not from the page's flag: a page id already in the
        // bookmarks table is removed, otherwise it is added.
        change(page, collection, !store.bookmarkedPageIds().contains(page.pageId), listener)
    }

    fun removeBookmark(page: BaseReaderPage?, collection: PageCollection?, isBookmark: Boolean, listener: Listeners.SimpleResult?) {
        page?.pageId ?: return listener?.onResult(false) ?: Unit
        change(page, collection, false, listener)
    }

    private fun change(page: BaseReaderPage, collection: PageCollection?, add: Boolean, listener: Listeners.SimpleResult?) {
        // The page's own edition guid is used first and the collection's is the fallback; if both
        // are null, the bookmark row stores a null edition.
        val editionGuid = page.editionGuid ?: collection?.editionGuid
        PSThreadManager.getInstance().submit {
            val changed = if (add) {
                // The whole page is saved as JSON so it can later be rebuilt from the bookmarks
                // table. putBookmark replaces any existing row, so an add always counts as a
                // change.
                store.putBookmark(page.pageId, editionGuid, Gson().toJson(page)); true
            } else store.removeBookmark(page.pageId)
            PSThreadManager.getInstance().submitOnUiThread {
                // The page's flag is set to the requested state even when the store did not
                // change.
                page.setIsBookmarked(add)
                // Only a real change sends BOOKMARK_ADDED or BOOKMARK_REMOVED, so removing a page
                // that was never bookmarked notifies nobody.
                if (changed) {
                    ReaderManagerInstance.getInstance()?.actionManager?.notify(
                        Action(if (add) Action.ActionName.BOOKMARK_ADDED else Action.ActionName.BOOKMARK_REMOVED, TAG)
                            .addParam(Action.ActionParam.PAGE_GUID, page.pageId)
                            .addParam(Action.ActionParam.EDITION_GUID, editionGuid)
                            .addParam(Action.ActionParam.IS_BOOKMARKED, add))
                }
                listener?.onResult(changed)
            }
        }
    }

    /** Every bookmarked page, newest first, each with its edition as page collection. */
    fun getAllBookmarks(callback: ArrayCallback<Bookmark?>?) {
        // An empty edition guid together with bookmarked makes the content manager read the
        // bookmarks table, newest first.
        contentManager.getPageListFromDb("", ContentOptions().apply { bookmarked = true },
            IContentManager.ContentCallback<List<TemplatePage>> { pages, e ->
                if (pages == null) return@ContentCallback callback?.onFail(e) ?: Unit
                val collections = ArrayList<PageCollection>()
                // Groups the pages into one collection per edition; each bookmark then takes the
                // collection whose editionGuid equals its page's.
                PageCollection.organizePagesIntoCollections(pages, collections)
                callback?.onSuccess(pages.map { page ->
                    EditionPageBookmark(collections.first { it.editionGuid == page.editionGuid }, page, page.displayName ?: page.name)
                }.toMutableList<Bookmark?>())
            })
    }

    /** The bookmarked pages (of the options' page type) as a list, to the observer. */
    fun getAllBookmarks(options: ContentOptions?, observer: Observer<Any?>?) {
        // The options are copied so that setting bookmarked does not change the caller's object.
        // On failure the observer receives null.
        contentManager.getPageListFromDb("", ContentOptions(options).apply { bookmarked = true },
            IContentManager.ContentCallback<List<TemplatePage>> { pages, _ -> observer?.onChanged(pages) })
    }

    companion object {
        const val TAG = "PS_PSBookmarkManager"
    }
}
