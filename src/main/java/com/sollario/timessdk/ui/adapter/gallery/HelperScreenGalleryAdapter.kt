/*
 * Pages of the helper screens: each screen of the config as a helper page (a video screen through
 * the Brightcove player), the last one with the button that ends them. A screen is handed over as
 * "arg_content" (and "arg_popup" for the video page).
 */
package com.sollario.timessdk.ui.adapter.gallery

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.sollario.configlib.model.HelperScreen
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentHelperScreen
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentHelperScreenBrightcovePlayer
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentHelperScreenFinalPage

class HelperScreenGalleryAdapter(fm: FragmentManager, val screens: List<HelperScreen>, behavior: Int) :
    FragmentStatePagerAdapter(fm, behavior) {

    override fun getCount(): Int = screens.size

    override fun getItem(position: Int): Fragment {
        val screen = screens[position]
        val fragment = when {
            position == screens.size - 1 -> FragmentHelperScreenFinalPage()
            screen.video != null -> FragmentHelperScreenBrightcovePlayer()
            else -> FragmentHelperScreen()
        }
        fragment.arguments = Bundle().apply {
            putParcelable("arg_popup", screen)
            if (fragment is FragmentHelperScreenBrightcovePlayer) putSerializable("arg_content", screen.video)
            else putParcelable("arg_content", screen)
        }
        return fragment
    }
}
