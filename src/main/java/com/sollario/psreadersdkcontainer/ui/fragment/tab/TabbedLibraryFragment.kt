/*
 * The home screen's Library tab: the user's bookmarks and downloads under two tabs (Bookmarks,
 * Downloads), the chosen one shown in the content container and remembered.
 */
package com.sollario.psreadersdkcontainer.ui.fragment.tab

import androidx.fragment.app.Fragment
import com.sollario.psreadersdkcontainer.ui.fragment.library.SollaRioBookmarksFragment
import com.sollario.psreadersdkcontainer.ui.fragment.library.SollaRioDownloadsFragment
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

class TabbedLibraryFragment : TabbedContentFragment() {

    override fun getLayout(): Int = R.layout.ps_fragment_library_tabs

    override fun onTabSelectionChanged() {
        super.onTabSelectionChanged()
        val bookmarks = selectedTabPosition <= 0
        val tag = if (bookmarks) "bookmarksFragment" else "downloadsFragment"
        val fragment: Fragment = childFragmentManager.findFragmentByTag(tag)
            ?: if (bookmarks) SollaRioBookmarksFragment() else SollaRioDownloadsFragment()
        childFragmentManager.beginTransaction().replace(R.id.sollaRio_contentTarget, fragment, tag).commit()
    }
}
