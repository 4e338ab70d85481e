/*
 * Hosts a pager of the helper screens listed in the app config. loadContent builds a
 * HelperScreenGalleryAdapter over that list and attaches it to the pager. It then restores
 * currentPage, or starts at page 0. For multi-page lists it refreshes the dot indicator through
 * onPageScrolled; for a single page it hides the dots. setupViews only paints the background with
 * the reader's "reader_primary" styling.
 */
package com.sollario.timessdk.ui.fragment.reader.popover

import android.graphics.Color
import android.view.View
import androidx.fragment.app.FragmentStatePagerAdapter
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.timessdk.ui.adapter.gallery.HelperScreenGalleryAdapter
import com.sollario.timessdk.ui.fragment.reader.StandaloneContentFragment
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

open class FragmentHelperScreens : StandaloneContentFragment() {

    /**
     * Holds the config list only after loadContent finds a non-empty one; it is null otherwise.
     */
    var helperScreens: List<*>? = null

    final override fun getLayout(): Int {
        return R.layout.fragment_reader_helperscreens
    }

    final override fun setupViews(view: View?) {
        super.setupViews(view)
        val stylingManager = ReaderManagerInstance.getInstance().stylingManager
        if (stylingManager != null) {
            stylingManager.applyBackgroundColor(view, "reader_primary")
        }
    }

    final override fun onPageScrolled(position: Int, positionOffset: Int) {
        super.onPageScrolled(position, positionOffset)
        try {
            if (dotProgressBar != null) {
                // The highlight colour is set again on every scroll callback, after the base class
                // has handled the scroll.
                this.dotProgressBar?.setDotHighlightColour(Color.BLACK)
            }
        } catch (t: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
        }
    }

    final override fun loadContent() {
        try {
            SdkManagerInstance.sdkManager?.configModel?.app?.helperScreens?.let {
                // An empty or missing list leaves the pager without an adapter and the fragment
                // without content.
                if (it.isNotEmpty()) {
                    this.helperScreens = it
                    galleryAdapter = HelperScreenGalleryAdapter(childFragmentManager, it, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
                    viewPager?.adapter = galleryAdapter
                    // A null currentPage falls back to the first page.
                    currentPage?.let { page ->
                        viewPager?.currentItem = page
                    } ?: run {
                        viewPager?.currentItem = 0
                    }

                    // With a single screen the dots are hidden. With more than one, onPageScrolled
                    // is called directly so the dot colour is applied straight away.
                    if (it.size > 1) {
                        onPageScrolled(it.size, viewPager?.currentItem ?: 0)
                    } else {
                        hideDots()
                    }
                }
            }
        } catch (t: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
        }
    }
}
