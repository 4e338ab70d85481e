/*
 * The library's Downloads tab: the editions kept on the device, newest first, in the library grid;
 * a tapped one opens in the reader (ArchiveCallbacks kind 9). With none, the empty state shows.
 */
package com.sollario.psreadersdkcontainer.ui.fragment.library

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.views.ArchiveCallbacks
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.readerui.component.adapter.BasicDownloadableContentAdapter
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

/**
 * Fills the library grid with editions read from the local database. createAdapter builds the
 * adapter and keeps it in downloadsAdapter, and loadContent's listener later hands its list to
 * that adapter, so a result that arrives before createAdapter has run reaches no adapter. The
 * empty view follows the list's size, and a failed read shows it as well.
 */
class SollaRioDownloadsFragment : SollaRioContentFragment() {

    var downloadsAdapter: BasicDownloadableContentAdapter? = null

    override fun getLayout(): Int = R.layout.ps_fragment_library_bookmarks

    override fun createAdapter(): RecyclerView.Adapter<*>? {
        downloadsAdapter = BasicDownloadableContentAdapter(ArchiveCallbacks(this, 9), null).apply {
            setDateFormats(getString(R.string.ps_dateFormat_editions_input), getString(R.string.ps_dateFormat_editions_inputSecond),
                getString(R.string.ps_dateFormat_editions_output))
        }
        return downloadsAdapter
    }

    override fun loadContent() {
        ReaderManagerInstance.getInstance()?.contentManager?.getEditionListFromDb(null, true,
            object : IContentManager.IContentListListener<ReaderEdition> {
                override fun deliverContent(content: List<ReaderEdition>?) {
                    // A result that arrives while usable() is false changes no view.
                    if (!usable()) return
                    // A null list becomes empty, so the grid clears rather than keeping its old
                    // items.
                    downloadsAdapter?.items = content.orEmpty()
                    noContentView?.visibility = if (content.isNullOrEmpty()) View.VISIBLE else View.GONE
                }

                override fun failed(e: ContentException?) {
                    // This only shows the empty view; items already in the adapter stay on screen.
                    if (usable()) noContentView?.visibility = View.VISIBLE
                }
            }, null)
    }
}
