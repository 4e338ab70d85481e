/*
 * The settings drawer's pages: one settings menu page (SettingsMenuFragment) per item group of the
 * settings config, titled with the group's title (the tab's label). The listener hears each page's
 * list once it is set up.
 */
package com.sollario.timessdk.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.recyclerview.widget.RecyclerView
import com.sollario.configlib.model.ItemGroup
import com.sollario.timessdk.ui.fragment.reader.menu.SettingsMenuFragment

class SettingsPagerAdapter(fragmentManager: FragmentManager) :
    FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /** Told about a page's list (its group's title and its RecyclerView). */
    interface MenuRecyclerListener {
        fun setupListView(title: String?, recycler: RecyclerView?) {}
    }

    var itemGroups: List<ItemGroup>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    var listener: MenuRecyclerListener? = null

    override fun getCount(): Int = itemGroups?.size ?: 0

    override fun getItem(position: Int): Fragment = SettingsMenuFragment().also {
        val group = itemGroups?.get(position)
        it.menuTitle = group?.title
        it.items = group?.items
        it.menuListener = listener
    }

    override fun getPageTitle(position: Int): CharSequence? = itemGroups?.getOrNull(position)?.title
}
