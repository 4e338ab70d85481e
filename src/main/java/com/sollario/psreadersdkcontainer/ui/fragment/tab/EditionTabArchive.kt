/*
 * The home screen's Editions tab: one tab per publication of the remote config (built by
 * SollaRioEditionFragment.buildPublications); a kiosk publication shows its group of latest
 * editions (ReplicaPublicationGroup), a replica one its archive (ReplicaEditionPublication). With
 * no publications it says so.
 */
package com.sollario.psreadersdkcontainer.ui.fragment.tab

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.sollario.psreadersdkcontainer.ui.fragment.publication.ReplicaEditionPublication
import com.sollario.psreadersdkcontainer.ui.fragment.publication.ReplicaPublicationGroup
import com.sollario.readerui.component.model.PublicationModel
import com.sollario.readerui.fragment.SinglePublicationFragment
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R
import settings.ContentSettings

class EditionTabArchive : TabbedContentFragment() {
    var isTabbed: Boolean = false
    var contentSettings: ContentSettings? = null
    var publications: ArrayList<PublicationModel>? = null

    override fun getLayout(): Int = R.layout.ps_fragment_edition_archive

    override fun setupComponents() {
        buildTabs()
        super.setupComponents()
    }

    /** Shows the publications now set (once the screen is up). */
    fun loadPublications() {
        if (tabLayout == null) return
        buildTabs()
        onTabSelectionChanged()
    }

    private fun buildTabs() {
        val tabs = tabLayout ?: return
        val list = publications.orEmpty()
        tabs.removeAllTabs()
        list.forEach { tabs.addTab(tabs.newTab().setText(it.title), false) }
        tabs.getTabAt(selectedTabPosition.coerceIn(0, maxOf(list.size - 1, 0)))?.select()
        tabs.visibility = if (isTabbed && list.size > 1) View.VISIBLE else View.GONE
        mRootView?.findViewById<TextView>(R.id.ps_editions_noPublications)?.visibility =
            if (list.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onTabSelectionChanged() {
        // Before the publications are in there is no tab: the remembered one waits for them.
        if (tabLayout?.tabCount == 0) return
        super.onTabSelectionChanged()
        val publication = publications?.getOrNull(maxOf(selectedTabPosition, 0)) ?: return
        val tag = "publication_" + publication.title
        val fragment: Fragment = childFragmentManager.findFragmentByTag(tag) ?: createPublicationFragment(publication)
        childFragmentManager.beginTransaction().replace(R.id.sollaRio_contentTarget, fragment, tag).commit()
    }

    private fun createPublicationFragment(publication: PublicationModel): Fragment {
        val fragment = if (publication.type == "kiosk") ReplicaPublicationGroup() else ReplicaEditionPublication()
        fragment.publicationModel = publication
        fragment.arguments = Bundle().apply {
            putString(SinglePublicationFragment.ARG_PUBLICATION_ID, publication.publicationId)
            putString("pub_named", publication.title)
            putBoolean("args_use_grid", contentSettings?.useGrid ?: true)
        }
        return fragment
    }
}
