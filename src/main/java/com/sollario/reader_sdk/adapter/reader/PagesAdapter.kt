/*
 * The reader's pages, one fragment per page group: a PDF page (or spread) fragment, and in double
 * page mode the rear cover fragment for a last page that stands alone. getExistingFragment gives
 * the fragment made for a position, if it is still alive.
 */
package com.sollario.reader_sdk.adapter.reader

import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.sollario.reader_sdk.component.`object`.content.PageGroups
import com.sollario.reader_sdk.fragment.page.PageFragment
import com.sollario.reader_sdk.fragment.page.edition.pdf.PSPdfDPSPageFragment
import com.sollario.reader_sdk.fragment.page.edition.pdf.PSPdfRearCoverFragment
import java.lang.ref.WeakReference

open class PagesAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    /** The reader's positions; the reader sets them (and the page mode) before paging. */
    var pageGroups: PageGroups = PageGroups(null, false, false)
    var doublePageMode = false

    private val existing = HashMap<Int, WeakReference<Fragment>>()

    override fun getCount(): Int = pageGroups.size

    override fun getItem(position: Int): Fragment {
        val fragment = createFragment(position)
        fragment.arguments = (fragment.arguments ?: Bundle()).apply { putInt(PageFragment.ARG_GROUP_INDEX, position) }
        if (fragment is PageFragment) fragment.setPageGroup(pageGroups[position])
        return fragment
    }

    /** The fragment for a position: the rear cover for a lone last page of a double-page edition. */
    open fun createFragment(position: Int): Fragment {
        val group = pageGroups[position]
        return if (doublePageMode && position == pageGroups.lastPageIndex && position > 0 && !group.isDualPage) PSPdfRearCoverFragment()
        else PSPdfDPSPageFragment()
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        super.instantiateItem(container, position).also { existing[position] = WeakReference(it as Fragment) }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        existing.remove(position)
        super.destroyItem(container, position, item)
    }

    /** Replaced pages are made again. */
    override fun getItemPosition(item: Any): Int = POSITION_NONE

    fun getExistingFragment(position: Int): Fragment? = existing[position]?.get()
}
