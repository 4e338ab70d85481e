/*
 * Pager adapter of the saved-content screens (bookmarks, downloads): one page per item given to
 * updateItems, each a SavedContentFragment; an edition item stands for the downloaded editions,
 * any other item for the saved pages.
 */
package com.sollario.reader_sdk.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.reader_sdk.fragment.SavedContentFragment

open class PSContentAdapter(fragmentManager: FragmentManager) :
    FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private val items = ArrayList<Any?>()

    fun updateItems(newItems: List<*>?) {
        items.clear()
        newItems?.let { items.addAll(it) }
        notifyDataSetChanged()
    }

    override fun getCount() = items.size

    override fun getItem(position: Int): Fragment = SavedContentFragment.newInstance(items[position] is ReaderEdition)

    override fun getPageTitle(position: Int): CharSequence = if (items[position] is ReaderEdition) "Editions" else "Pages"
}
