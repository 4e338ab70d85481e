/*
 * Shows the user's saved bookmarks in the base fragment's recycler. Each loadContent resets
 * bookmarkItems and asks the bookmark manager for all bookmarks asynchronously. The callback holds
 * the fragment weakly. It collects article and edition-page bookmarks into bookmarkItems and
 * records each bookmark's page collection in editions. Then, on the UI thread, it pushes items and
 * editions into the adapter and refreshes the recycler. A removed bookmark triggers a recycler
 * refresh through onAction.
 */
package com.sollario.psreadersdkcontainer.ui.fragment.library

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.views.ArchiveCallbacks
import com.sollario.psreadersdkcontainer.adapter.SollaRioBookmarksAdapter
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.callbacks.ArrayCallback
import com.sollario.reader_sdk.component.`object`.content.ArticleBookmark
import com.sollario.reader_sdk.component.`object`.content.Bookmark
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.EditionPageBookmark
import com.sollario.reader_sdk.component.`object`.content.template.TemplateEdition
import com.sollario.timessdk.SdkManagerInstance
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R
import java.lang.ref.WeakReference

open class SollaRioBookmarksFragment  : SollaRioContentFragment() {

    /**
     * Holds a mix of TemplateArticle and template page objects in the order the bookmark manager
     * returned them. Each loadContent replaces it with a new empty list.
     */
    var bookmarkItems: ArrayList<Any>? = null
    var bookmarksAdapter: SollaRioBookmarksAdapter? = null

    final override fun getLayout(): Int {
        return R.layout.ps_fragment_library_bookmarks
    }

    final override fun createAdapter(): RecyclerView.Adapter<*>? {
        try {
            // The adapter is kept in a field so that updateBookmarkData can feed it items and
            // editions later. It gets two input date patterns and one output pattern.
            bookmarksAdapter = SollaRioBookmarksAdapter(ArchiveCallbacks(this, 8))
            bookmarksAdapter?.setDateFormats(getString(R.string.ps_dateFormat_bookmarks_input), getString(R.string.ps_dateFormat_bookmarks_inputSecond), getString(R.string.ps_dateFormat_bookmarks_output))
            bookmarksAdapter?.setPrefix(getString(R.string.ps_prefixes_library_page))
            return bookmarksAdapter
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        // A failed construction returns null, and the base fragment then sets that null as the
        // recycler's adapter.
        return null
    }

    final override fun updateNoContentViews() {
        super.updateNoContentViews()
        try {
            // Posted after the base's generic texts, so these replace them.
            noContentTitle?.post { noContentTitle?.text = getString(R.string.no_saved_bookmarks_title) }
            noContentLabel?.post { noContentLabel?.text = getString(R.string.no_saved_bookmarks_label) }
            noContentIcon?.post { noContentIcon?.setImageResource(R.drawable.empty_bookmark_icon) }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Only BOOKMARK_REMOVED is handled here. The result is false whatever the base returns.
     */
    final override fun onAction(action: Action?): Boolean {
        when(action?.getName()) {
            Action.ActionName.BOOKMARK_REMOVED -> {
                //Update adapter
                postRecyclerUpdate()
            }
            else -> {}
        }
        super.onAction(action)
        return false
    }

    /**
     * Must run after the load callback has filled bookmarkItems and editions. It is called from
     * that callback on the UI thread.
     */
    fun updateBookmarkData() {
        try {
            //Save items
            bookmarksAdapter?.setItems(bookmarkItems)
            //Update adapter with latest editions discovered from bookmarks.
            //Update
            bookmarksAdapter?.setEditions(editions)
            //Add override editions as required
            for(edition in editions.values) {
                //If live edition
                if(edition is TemplateEdition) {
                    // The key is the edition guid with epochPubDate appended, so guid "abc" and
                    // pub date 42 give "abc42".
                    val key = edition.editionGuid + edition.epochPubDate
                    val updatedEdition = SdkManagerInstance.sdkManager?.publishedEditionsManager?.loadEditionFromFile(key)
                    if (updatedEdition != null) {
                        // A published edition found under that key replaces the entry in the
                        // adapter's edition map that setEditions just filled.
                        bookmarksAdapter?.getEditionMap()?.put(key, updatedEdition)
                    }
                }
            }
            //Update recycler
            contentRecycler?.post(Runnable { contentRecycler?.getAdapter()?.notifyDataSetChanged() })
        } catch(t: Throwable) {
            t.printStackTrace()
        }
    }

    final override fun loadContent() {
        try {
            bookmarkItems = ArrayList()
            // The bookmark manager delivers results to the callback. The fragment is only
            // refreshed once onSuccess or onFail runs.
            ReaderManagerInstance.getInstance().getBookmarkManager().getAllBookmarks(BookmarkLoadCallback(this))
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * The fragment must be non-null, because !! throws before the callback exists. It is also held
     * in a WeakReference, so a pending load does not keep the fragment reachable.
     */
    class BookmarkLoadCallback(fragment: Fragment?) : ArrayCallback<Bookmark?>(fragment!!) {
        var parent: WeakReference<SollaRioBookmarksFragment?>? = WeakReference<SollaRioBookmarksFragment?>(fragment as SollaRioBookmarksFragment?)
        override fun onSuccess(output: MutableList<Bookmark?>) {
            //If fragment is usable
            val fragment = parent!!.get()
            // Results are dropped when the fragment has been collected or is no longer usable.
            if (fragment != null && fragment.usable()) {
                try {
                    // Loads can overlap (on creation and on resume): each answer fills a new list,
                    // so a bookmark is not listed once per load.
                    fragment.bookmarkItems = ArrayList()
                    for(bookmark in output) {
                        //Add page collection
                        val pageCollection = bookmark?.getPageCollection()
                        // Every bookmark's page collection is registered in editions by edition
                        // guid, so bookmarks from the same edition share one entry. A null
                        // bookmark or collection throws here and ends the loop.
                        fragment.addEdition(pageCollection!!)
                        if (bookmark is ArticleBookmark) {
                            fragment.bookmarkItems!!.add(bookmark.getTemplateArticle())
                        } else if (bookmark is EditionPageBookmark) {
                            val templatePage = bookmark.getTemplatePage()
                            //Update page label
                            val label = templatePage?.replaceLabelIfValid(bookmark.getPageLabel(), fragment.context)
                            templatePage?.setLabel(label)
                            if (templatePage != null) {
                                //Add page
                                fragment.bookmarkItems!!.add(templatePage)
                            }
                        }
                    }
                } catch (t: Throwable) {
                    // Items added before the failure stay in bookmarkItems, and the UI update
                    // below still runs.
                    ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.getSimpleName(), t))
                }
                //Ensure main thread
                fragment.activity!!.runOnUiThread(Runnable {
                    fragment.updateBookmarkData()
                    fragment.postRecyclerUpdate()
                })
            }
        }

        /**
         * The failure is reported, and if the fragment is still usable the recycler is refreshed
         * with whatever the adapter already holds.
         */
        override fun onFail(t: Throwable?) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
            //Update adapter to show
            val fragment = parent!!.get()
            if (fragment != null && fragment.usable()) {
                fragment.activity?.runOnUiThread(Runnable{ fragment.postRecyclerUpdate() })
            }
        }
    }

}
