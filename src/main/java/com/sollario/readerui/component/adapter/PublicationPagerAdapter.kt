/*
 * One page per publication of the newsstand (the reader config's list): each page is a
 * SinglePublicationFragment of that publication, titled with the publication's name once the
 * newsstand's group is in (its id until then).
 */
package com.sollario.readerui.component.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.readerui.component.NewsstandManager
import com.sollario.readerui.component.model.PublicationGroup
import com.sollario.readerui.fragment.SinglePublicationFragment

open class PublicationPagerAdapter(fm: FragmentManager) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    val newsstandManager = NewsstandManager.fromConfig<ReaderEdition, PublicationGroup>()

    init {
        newsstandManager.listener = { notifyDataSetChanged() }
        newsstandManager.refresh(null)
    }

    override fun getCount(): Int = newsstandManager.publicationIds.size

    override fun getItem(position: Int): Fragment =
        SinglePublicationFragment.newInstance(newsstandManager.publicationIds[position])

    override fun getPageTitle(position: Int): CharSequence {
        val id = newsstandManager.publicationIds[position]
        return newsstandManager.publicationGroup?.editions?.firstOrNull { it.publicationId == id }?.publicationName ?: id
    }
}
