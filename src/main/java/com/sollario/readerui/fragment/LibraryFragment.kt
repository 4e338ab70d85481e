/*
 * The library: the editions downloaded to the device, newest first, of the newsstand's publications
 * (setPublications; all of them before it is called). A tap opens the edition in the reader; a
 * bookmark, download or deletion (or pull to refresh) lists them again.
 */
package com.sollario.readerui.fragment

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.readerui.component.NewsstandManager
import com.sollario.readerui.component.adapter.BasicContentAdapter
import com.sollario.readerui.component.adapter.BasicDownloadableContentAdapter
import com.sollario.readerui.component.model.PublicationGroup
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

/**
 * A two-column grid of the editions stored in the reader's database. They are filtered by
 * publicationIds and sorted in descending order by ReaderEdition's own ordering. Every load goes
 * through refreshContent.
 */
class LibraryFragment : UIBaseFragment<ReaderEdition, PublicationGroup>() {

    /**
     * Null means no filter, so every stored edition is listed. Only the keys of the map passed to
     * setPublications are kept here.
     */
    private var publicationIds: Set<String>? = null
    var recyclerView: RecyclerView? = null
    var emptyView: TextView? = null

    override fun getLayout(): Int = R.layout.ps_fragment_library

    override fun setupViews(rootView: View?) {
        super.setupViews(rootView)
        recyclerView = rootView?.findViewById(R.id.ps_library_list)
        emptyView = rootView?.findViewById(R.id.ps_library_empty)
        recyclerView?.layoutManager = GridLayoutManager(context, 2)
        // If createAdapter returns null, apply is skipped and the list gets no adapter.
        adapter = createAdapter()?.apply {
            val res = resources
            setDateFormats(res.getString(R.string.ps_dateFormat_editions_input), res.getString(R.string.ps_dateFormat_editions_inputSecond),
                res.getString(R.string.ps_dateFormat_editions_output))
        }
        recyclerView?.adapter = adapter
    }

    override fun loadContent() {
        super.loadContent()
        refreshContent()
    }

    /**
     * With no view yet, the ids are only stored and take effect at the next refreshContent, such
     * as the one loadContent runs.
     */
    fun setPublications(publications: HashMap<String, ArrayList<EditionGroup>>?) {
        publicationIds = publications?.keys?.toSet()
        if (view != null) refreshContent()
    }

    /**
     * The group passed in is not used; the list is read again from the database instead.
     */
    override fun onPublicationsLoaded(data: PublicationGroup?) = refreshContent()

    override fun refreshContent() {
        // With no reader manager or no content manager, nothing is loaded and the list keeps what
        // it already shows.
        val content = ReaderManagerInstance.getInstance()?.contentManager ?: return
        content.getEditionListFromDb(null, true, object : IContentManager.IContentListListener<ReaderEdition> {
            override fun deliverContent(content: List<ReaderEdition>?) {
                refreshLayout?.isRefreshing = false
                val ids = publicationIds
                // Example: ids {"a"} and stored editions of "a", "b" and "a", plus one with no
                // publicationId, leave the two of "a". A null publicationId never matches the set;
                // a null ids keeps all four.
                val editions = content.orEmpty().filter { ids == null || it.publicationId in ids }.sortedDescending()
                adapter?.items = editions
                // Shown only when the filter leaves nothing, whether nothing is stored or nothing
                // matches.
                emptyView?.visibility = if (editions.isEmpty()) View.VISIBLE else View.GONE
            }

            override fun failed(e: ContentException?) {
                // On failure the list keeps its items and only the pull-to-refresh spinner stops.
                // A null exception is not logged.
                refreshLayout?.isRefreshing = false
                e?.let { NewsstandManager.logError(it) }
            }
        }, null)
    }

    /**
     * The row's position comes from its R.id.tag_metaPosition tag. A missing or non-Int tag
     * becomes -1, and anything getItem returns that is not a ReaderEdition ends the click.
     */
    override fun createAdapter(): BasicContentAdapter? = BasicDownloadableContentAdapter(View.OnClickListener { v ->
        val edition = adapter?.getItem(v.getTag(R.id.tag_metaPosition) as? Int ?: -1) as? ReaderEdition ?: return@OnClickListener
        // A click after the fragment is detached has no activity and does nothing. Without a
        // manager of its own, the manager built from config opens the edition.
        val activity = activity ?: return@OnClickListener
        (newsstandManager ?: NewsstandManager.fromConfig()).openEdition(activity, edition)
    }, null)
}
