/*
 * Base of the today's-paper screen: holds the newsstand manager (the reader config's publications)
 * that its two children share, the newsstand (createNewsstandFragment) and the library
 * (ensureLibraryFragment); loads the group and hands it on with the group's editions by
 * publication (onPublicationsLoaded). Pull to refresh, or a bookmark, download or deletion,
 * loads it again.
 */
package com.sollario.readerui.fragment

import android.view.View
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.readerui.component.NewsstandManager
import com.sollario.readerui.component.adapter.BasicContentAdapter
import com.sollario.readerui.component.model.PublicationGroup

/** A publication's editions under one title. */
class EditionGroup(val title: String?, val editions: List<ReaderEdition>)

abstract class BasePaperFragment(val firstTab: Int) : UIBaseFragment<ReaderEdition, PublicationGroup>() {

    var newsstandFragment: UIBaseFragment<ReaderEdition, PublicationGroup>? = null

    abstract fun createNewsstandFragment(): UIBaseFragment<*, *>

    /** Makes the library child when it is missing. */
    open fun ensureLibraryFragment() {
    }

    /** Run when the shown child changes; none here. */
    open fun createSwitchCallback(): (() -> Unit)? = null

    open fun getFragmentTag(): String? = null

    override fun setupViews(rootView: View?) {
        super.setupViews(rootView)
        if (newsstandManager == null) newsstandManager = NewsstandManager.fromConfig()
        @Suppress("UNCHECKED_CAST")
        newsstandFragment = childFragmentManager.findFragmentByTag("NewsstandFragmentTag") as? UIBaseFragment<ReaderEdition, PublicationGroup>
            ?: createNewsstandFragment() as UIBaseFragment<ReaderEdition, PublicationGroup>
        ensureLibraryFragment()
    }

    override fun loadContent() {
        super.loadContent()
        refreshContent()
    }

    override fun refreshContent() {
        newsstandManager?.refresh { group ->
            refreshLayout?.isRefreshing = false
            if (view != null) onPublicationsLoaded(group)
        }
    }

    override fun onPublicationsLoaded(data: PublicationGroup?) {
        val byPublication = HashMap<String, ArrayList<EditionGroup>>()
        data?.editions?.groupBy { it.publicationId.orEmpty() }?.forEach { (id, editions) ->
            byPublication[id] = arrayListOf(EditionGroup(editions.first().publicationName, editions))
        }
        onPublicationsLoaded(data, byPublication)
    }

    abstract fun onPublicationsLoaded(publicationGroup: PublicationGroup?, publications: HashMap<String, ArrayList<EditionGroup>>?)

    override fun createAdapter(): BasicContentAdapter? = null
}
