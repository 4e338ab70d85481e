/*
 * Shows a newsstand's publication group as a list or grid of editions and opens an edition when
 * its item is tapped. Once publications load, onPublicationsLoaded subscribes to the newsstand
 * manager's change listener, schedules a scroll to the top and calls configureAdapter, which
 * pushes getGroupItems into the adapter or shows the empty state. A tap goes through loadEdition,
 * which checks connectivity and reader access before asking the newsstand manager to open the
 * edition, and a finished download scrolls back to that edition. The isRefreshing flag is shared
 * between these paths and onResume, and onDestroy clears the listener. Errors on every path are
 * wrapped in a ContentException and logged rather than rethrown.
 */
package com.sollario.readerui.fragment

import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.embedding.ArchiveEmbeddingFactory
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.IContent
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.reader_sdk.component.security.ISecurityCheckListener
import com.sollario.readerui.component.NewsstandManager
import com.sollario.readerui.component.adapter.ArchiveAdapter
import com.sollario.readerui.component.adapter.BasicContentAdapter
import com.sollario.readerui.component.adapter.BasicDownloadableContentAdapter
import com.sollario.readerui.component.model.PublicationGroup
import com.sollario.utilities.NetworkUtils
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

open class RecycledPublicationFragment : AbstractSimplifiedPublicationFragment() {

    override fun refreshContent() {
        // Only delegates to the newsstand manager with a null argument; nothing happens while the
        // manager is null.
        newsstandManager?.refresh(null)
    }

    final override fun onPublicationsLoaded(aPublicationGroup: PublicationGroup?) {
        try {
            // Refresh the list whenever the newsstand reports a change
            newsstandManager?.listener = {
                isRefreshing = true
                adapter?.notifyDataSetChanged()
            }

            // The top scroll is scheduled before configureAdapter, which also posts its own scroll
            // to position 0 when items are present.
            scrollToTopDelayed()

            //Refresh adapter
            configureAdapter()
        } catch (e: Throwable) {
            val xException = ContentException(ContentException.Reason.EXCEPTION, "NewsstandFragment")
            xException.setInternalException(e)
            NewsstandManager.logError(xException)
        }
    }

    final override fun configureAdapter() {
        super.configureAdapter()
        try {
            isRefreshing = true

            // getGroupItems is open, so a subclass can supply a different list; a null list and an
            // empty list both lead to showEmptyState.
            val xGroupItems = getGroupItems()

            if (xGroupItems != null && !xGroupItems.isEmpty()) {
                showContent()

                // Update items in adapter
                adapter?.items = xGroupItems
                // The scroll is posted so it runs after the recycler view has taken the new items,
                // not against the old list.
                recyclerView?.post { recyclerView?.scrollToPosition(0) }
            } else {
                showEmptyState()
            }
        } catch (e: Throwable) {
            val xException = ContentException(ContentException.Reason.EXCEPTION, "NewsstandFragment")
            xException.setInternalException(e)
            NewsstandManager.logError(xException)
        }
    }

    open fun getGroupItems(): List<IContent>? {
         return newsstandManager?.publicationGroup?.items
    }

    open fun loadEdition(aEdition: ReaderEdition?) {
        try {
            if (activity == null) {
                return
            }

            // An edition that is not downloaded while offline shows the download snackbar instead
            // of opening; a null edition falls through both branches and does nothing.
            if (aEdition != null && !aEdition.isDownloaded() && !NetworkUtils.isNetworkAvailable(activity)) {
                showDownloadSnackbar()
            } else if (aEdition != null) {
                // Captured here so the access-check callback below opens the edition with this
                // activity even though it runs later.
                val xActivity = activity!!
                if (ReaderManagerInstance.getInstance().securityManager.hasAccess("Reader", aEdition.id, aEdition.publicationId)) {
                    newsstandManager?.openEdition(xActivity, aEdition)
                } else {
                    // Without access, the security manager is told of an INVALID_ACCESS failure,
                    // and the edition opens only if the listener later reports any other response.
                    ReaderManagerInstance.getInstance().securityManager.notifyAccessCheckFailure(ISecurityCheckListener.ACCESS_RESPONSE.INVALID_ACCESS, object : ISecurityCheckListener {
                        override fun onSecurityCheckComplete(aResponse: ISecurityCheckListener.ACCESS_RESPONSE?) {
                            // Open the edition once access has been granted
                            if (aResponse != ISecurityCheckListener.ACCESS_RESPONSE.INVALID_ACCESS) {
                                newsstandManager?.openEdition(xActivity, aEdition)
                            }
                        }
                    })
                }
            }
        } catch (exc: Exception) {
            NewsstandManager.logError(ContentException(ContentException.Reason.EXCEPTION, "NewsstandFragment", exc))
        }
    }

    open fun showContent() {

    }

    open fun showEmptyState() {

    }

    fun scrollToEdition(aEdition: ReaderEdition?) {
        if (aEdition != null) {
            try {
                val xItems = adapter?.items
                if (xItems != null) {
                    // Linear scan for the first item whose id matches the given edition's id
                    // ignoring case, e.g. 'ABC' matches 'abc'; items with a null id are skipped,
                    // and no match leaves the scroll position unchanged.
                    for (xC in 0..xItems.size - 1) {
                        val xContent = xItems[xC] as ReaderEdition?
                        if (xContent != null && xContent.id != null && xContent.id!!.equals(aEdition.id, ignoreCase = true)) {
                            // Posted through mHandler, so no scroll happens while mHandler is
                            // null.
                            mHandler?.post { recyclerView?.scrollToPosition(xC) }
                            break
                        }
                    }
                }
            } catch (e: Throwable) {
                val xException = ContentException(ContentException.Reason.EXCEPTION, "NewsstandFragment")
                xException.setInternalException(e)
                NewsstandManager.logError(xException)
            }
        }
    }

    final override fun onDestroy() {
        try {
            // Cleared before super.onDestroy so the newsstand manager no longer holds a lambda
            // that touches this fragment's adapter.
            newsstandManager?.listener = null
        } catch (e: Throwable) {
            val xException = ContentException(ContentException.Reason.EXCEPTION, "NewsstandFragment")
            xException.setInternalException(e)
            NewsstandManager.logError(xException)
        }
        super.onDestroy()
    }

    final override fun onResume() {
        super.onResume()
        try {
            // When the flag is not set, every row is re-notified one at a time, e.g. 12 items give
            // 12 notifyItemChanged calls.
            if (!isRefreshing) {
                val xAdapter: BasicContentAdapter? = adapter

                if (xAdapter != null) {
                    val xCount: Int = xAdapter.getItemCount()
                    for (xC in 0..xCount - 1) {
                        xAdapter.notifyItemChanged(xC)
                    }
                }
            }
            // Set after either branch, so the rebind loop above runs only while the flag is still
            // false.
            isRefreshing = true
        } catch (exc: Throwable) {
            NewsstandManager.logError(ContentException(ContentException.Reason.EXCEPTION, this.javaClass.simpleName, exc))
        }
    }

    override fun createAdapter(): BasicContentAdapter? {
        val xAdapterLayout: Int
        val xLoadingLayout: Int
        try {
            // useGrid picks both the item layout and the matching loading layout, so grid and list
            // layouts are never mixed.
            if (useGrid) {
                xAdapterLayout = R.layout.ps_item_grid_archive_noshadow
            } else {
                xAdapterLayout = R.layout.ps_item_archive_noshadow
            }

            if (useGrid) {
                xLoadingLayout = R.layout.ps_item_grid_archive_loading_noshadow
            } else {
                xLoadingLayout = R.layout.ps_item_archive_loading_noshadow
            }

            // The click handler reads the item from the adapter at click time; getOrNull and the
            // safe cast turn an out-of-range position or a non-edition item into null, which
            // loadEdition ignores.
            val xAdapter: BasicDownloadableContentAdapter = ArchiveAdapter(xAdapterLayout, xLoadingLayout, { _, aPosition ->
                loadEdition(adapter?.items?.getOrNull(aPosition) as? ReaderEdition)
            }, ArchiveEmbeddingFactory(5))
            //Set download complete listener.
            xAdapter.onDownloadComplete = { scrollToEdition(it as? ReaderEdition) }
            return xAdapter
        } catch (e: Throwable) {
            val xException = ContentException(ContentException.Reason.EXCEPTION, "NewsstandFragment")
            xException.setInternalException(e)
            NewsstandManager.logError(xException)
            // A failed construction yields no adapter at all.
            return null
        }
    }
}
