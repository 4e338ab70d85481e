/*
 * Base of the screens that show a publication group (the newsstand, a publication's archive): it
 * takes the newsstand manager it is handed (or one for the reader config's publications), shows
 * the manager's group when there is one and loads it otherwise; pull to refresh loads it again.
 * The first group goes to onPublicationGroupLoaded, later ones to onPublicationGroupUpdated. A
 * tapped edition opens in the reader.
 */
package com.sollario.readerui.fragment

import android.view.View
import android.app.AlertDialog
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.readerui.component.NewsstandManager
import com.sollario.readerui.component.adapter.BasicContentAdapter
import com.sollario.readerui.component.adapter.BasicDownloadableContentAdapter
import com.sollario.readerui.component.model.PublicationGroup
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

/** The parts of the reader shown with an edition. */
enum class ReaderComponents { ALL }

open class BasePublicationFragment : AbstractSimplifiedPublicationFragment() {

    private var groupShown = false

    override fun setupComponents() {
        super.setupComponents()
        if (newsstandManager == null) newsstandManager = NewsstandManager.fromConfig()
    }

    override fun loadContent() {
        super.loadContent()
        val group = newsstandManager?.publicationGroup
        if (group != null) onPublicationsLoaded(group) else refreshContent()
    }

    override fun refreshContent() {
        refreshLayout?.isRefreshing = true
        newsstandManager?.refresh { group ->
            refreshLayout?.isRefreshing = false
            if (view != null) onPublicationsLoaded(group)
        }
    }

    override fun onPublicationsLoaded(data: PublicationGroup?) {
        if (groupShown) {
            onPublicationGroupUpdated(data)
        } else {
            groupShown = true
            onPublicationGroupLoaded(data)
        }
    }

    /** Shows the group's editions in the list. */
    open fun onPublicationGroupLoaded(group: PublicationGroup?) {
        configureAdapter()
        adapter?.items = group?.items
    }

    open fun onPublicationGroupUpdated(group: PublicationGroup?) {
        onPublicationGroupLoaded(group)
    }

    /** An edition of the group was opened. */
    open fun onEditionLoaded(publication: ReaderEdition?) {
    }

    override fun createAdapter(): BasicContentAdapter? = BasicDownloadableContentAdapter(View.OnClickListener { v ->
        openEdition(adapter?.getItem(v.getTag(R.id.tag_metaPosition) as? Int ?: -1) as? ReaderEdition)
    }, null)

    /** Opens the edition in the reader. */
    fun openEdition(edition: ReaderEdition?) {
        edition ?: return
        showReaderUsingContent(edition, ReaderComponents.ALL, false)
        onEditionLoaded(edition)
    }

    /** Hands the (fetched) edition to the reader; closeCaller closes this screen after. */
    fun showReaderUsingContent(edition: ReaderEdition, components: ReaderComponents, closeCaller: Boolean) {
        val activity = activity ?: return
        newsstandManager?.openEdition(activity, edition)
        if (closeCaller) activity.finish()
    }

    fun showNoConnectionDialog() {
        val context = context ?: return
        AlertDialog.Builder(context)
            .setMessage(R.string.error_access_notConnected)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
