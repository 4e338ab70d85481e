/*
 * The editions browser's carousel: one row per edition with its pullouts (a
 * TemplateEditionBrowserAdapter), marking the editions and pullouts opened before and the pullout
 * being read. checkPageChanged tells the listener which edition is at the start once laid out.
 */
package com.sollario.timessdk.ui.widget.carousel

import android.content.Context
import android.util.AttributeSet
import android.util.SparseArray
import com.sollario.reader_sdk.adapter.ImageCarouselAdapter
import com.sollario.reader_sdk.component.images.ImageOptions
import com.sollario.timessdk.ui.adapter.carousel.TemplateEditionBrowserAdapter

class TemplateEditionCarouselView(context: Context, attrs: AttributeSet?) : TemplateCarouselView(context, attrs) {

    override fun createAdapter(options: ImageOptions): ImageCarouselAdapter = TemplateEditionBrowserAdapter(options)

    fun setPreviouslyOpened(opened: SparseArray<Any?>?) {
        (adapter as? TemplateEditionBrowserAdapter)?.browsableByPosition = opened
        adapter?.notifyDataSetChanged()
    }

    fun setPulloutSection(section: String?) {
        (adapter as? TemplateEditionBrowserAdapter)?.selectedPageName = section
        adapter?.notifyDataSetChanged()
    }

    fun checkPageChanged() {
        onScrollStateChanged(SCROLL_STATE_IDLE)
    }
}
