/*
 * One publication's page: loads the publication's group (its editions; a kiosk's sub-publications'
 * newest ones) with its own newsstand manager and shows it in a content fragment (createFragment)
 * placed inside this one. Started with the argument "pub_guid".
 */
package com.sollario.readerui.fragment

import android.os.Bundle
import android.view.View
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.reader_sdk.fragment.BaseFragment
import com.sollario.readerui.component.NewsstandManager
import com.sollario.readerui.component.model.PublicationGroup
import com.sollario.readerui.component.model.PublicationModel
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

open class SinglePublicationFragment : BaseFragment() {

    var publicationId: String? = null
    var publicationModel: PublicationModel? = null
    var newsstandManager: NewsstandManager<ReaderEdition, PublicationGroup>? = null
    var contentFragment: UIBaseFragment<ReaderEdition, PublicationGroup>? = null

    override fun getLayout(): Int = R.layout.ps_fragment_singlepublication

    override fun setupArguments(arguments: Bundle?) {
        super.setupArguments(arguments)
        publicationId = arguments?.getString(ARG_PUBLICATION_ID)
        val ids = publicationModel?.subPublications?.mapNotNull { it.publicationId }?.takeIf { it.isNotEmpty() }
            ?: listOfNotNull(publicationId ?: publicationModel?.publicationId)
        newsstandManager = NewsstandManager(ids)
    }

    override fun setupViews(rootView: View?) {
        super.setupViews(rootView)
        val fragment = childFragmentManager.findFragmentById(R.id.ps_singlePublication_fragmentTarget)
        @Suppress("UNCHECKED_CAST")
        contentFragment = fragment as? UIBaseFragment<ReaderEdition, PublicationGroup> ?: createFragment().also {
            childFragmentManager.beginTransaction().replace(R.id.ps_singlePublication_fragmentTarget, it).commit()
        }
        contentFragment?.newsstandManager = newsstandManager
        setupFragmentListener()
    }

    override fun loadContent() {
        super.loadContent()
        newsstandManager?.refresh { group -> onGroupLoaded(group, null) }
    }

    /** The fragment that shows the group. */
    open fun createFragment(): UIBaseFragment<ReaderEdition, PublicationGroup> = RecycledPublicationFragment()

    /** Links the content fragment to this one once it is made. */
    open fun setupFragmentListener() {
    }

    open fun getSubtitle(): String? = publicationModel?.archiveTitle

    open fun onGroupLoaded(group: PublicationGroup?, editions: HashMap<Any?, ReaderEdition>?) {
        refreshGroupData()
    }

    /** Shows the manager's group in the content fragment once its view is there. */
    open fun refreshGroupData() {
        val fragment = contentFragment ?: return
        if (!isAdded) return
        if (fragment.view == null) {
            mHandler?.post { refreshGroupData() }
        } else {
            fragment.onPublicationsLoaded(newsstandManager?.publicationGroup)
        }
    }

    companion object {
        const val ARG_PUBLICATION_ID = "pub_guid"

        @JvmStatic
        fun newInstance(publicationId: String) = SinglePublicationFragment().apply {
            arguments = Bundle().apply { putString(ARG_PUBLICATION_ID, publicationId) }
        }
    }
}
