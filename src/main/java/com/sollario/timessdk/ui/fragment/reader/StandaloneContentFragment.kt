/*
 * Base of a popover that pages through content on its own, over the reader: a pager (galleryView,
 * also called viewPager) fed by galleryAdapter, opening at pagePosition once it has its adapter, a row of dots showing the page, and a close button
 * that calls closeView. "currentpageindex" gives the page to start at (pagePosition); currentPage
 * follows the page shown. Subclasses build the adapter in loadContent.
 */
package com.sollario.timessdk.ui.fragment.reader

import android.os.Bundle
import android.view.View
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.sollario.reader_sdk.fragment.BaseFragment
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

abstract class StandaloneContentFragment : BaseFragment() {

    var galleryAdapter: PagerAdapter? = null
    var galleryView: ViewPager? = null
    val viewPager: ViewPager?
        get() = galleryView
    var dotProgressBar: DotProgressBar? = null
    var pagePosition: Int? = null
    var currentPage: Int? = null

    override fun setupArguments(args: Bundle?) {
        super.setupArguments(args)
        if (args?.containsKey("currentpageindex") == true) pagePosition = args.getInt("currentpageindex")
    }

    override fun setupViews(view: View?) {
        super.setupViews(view)
        galleryView = view?.findViewById(R.id.standalone_pager)
        galleryView?.addOnAdapterChangeListener { pager, _, adapter ->
            if (adapter != null) pager.currentItem = pagePosition ?: 0
        }
        dotProgressBar = view?.findViewById(R.id.standalone_dots)
        view?.findViewById<View>(R.id.standalone_close)?.setOnClickListener { closeView() }
        viewPager?.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                currentPage = position
                onPageScrolled(galleryAdapter?.count ?: 0, position)
            }
        })
    }

    /** Shows the pager with its dots for count pages, at position. */
    open fun showPager(count: Int, position: Int) {
        pagePosition = position
        galleryView?.visibility = View.VISIBLE
        dotProgressBar?.visibility = View.VISIBLE
        onPageScrolled(count, position)
    }

    /** Hides the gallery's page dots: one item, or nothing to page through. */
    open fun hideGallery() {
        hideDots()
    }

    open fun hideDots() {
        dotProgressBar?.visibility = View.GONE
    }

    /** The pager shows page position of count: the dots follow. */
    open fun onPageScrolled(count: Int, position: Int) {
        dotProgressBar?.setDots(count, position)
    }

    /** Closes the popover; the host removes it from its back stack. */
    open fun closeView() {
        parentFragmentManager.popBackStack()
    }
}
