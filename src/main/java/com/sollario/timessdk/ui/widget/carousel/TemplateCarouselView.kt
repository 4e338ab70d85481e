/*
 * The template page browsers' carousel: an ImageCarouselView whose rows are made by a
 * TemplatePageBrowserAdapter (or the adapter set later), styled by the browser's StyleSettings.
 * Page titles (headlines) show when asked, a headline shrinks to fit its row when headline resize
 * is on, and a gap opens before each section's first page (separator positions).
 */
package com.sollario.timessdk.ui.widget.carousel

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.sollario.configlib.model.StyleSettings
import com.sollario.reader_sdk.adapter.ImageCarouselAdapter
import com.sollario.reader_sdk.component.images.ImageOptions
import com.sollario.reader_sdk.widget.ImageCarouselView
import com.sollario.timessdk.ui.adapter.carousel.TemplatePageBrowserAdapter
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

open class TemplateCarouselView(context: Context, attrs: AttributeSet?) : ImageCarouselView(context, attrs) {
    private var applyHeadlineResize = true
    private var separatorPositions: List<Int> = emptyList()

    init {
        adapter = createAdapter(ImageOptions())
        addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                val position = parent.getChildAdapterPosition(view)
                if (position > 0 && separatorPositions.contains(position)) {
                    outRect.left = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()
                }
            }
        })
    }

    open fun createAdapter(options: ImageOptions): ImageCarouselAdapter = TemplatePageBrowserAdapter(options)

    fun setStyle(style: StyleSettings?) {
        (adapter as? TemplatePageBrowserAdapter)?.applyStyleSettings(style)
        adapter?.notifyDataSetChanged()
    }

    fun setApplyHeadlineResize(apply: Boolean) {
        applyHeadlineResize = apply
    }

    fun setShowPageTitles(show: Boolean) {
        (adapter as? ImageCarouselAdapter)?.mShowPageTitles = show
        adapter?.notifyDataSetChanged()
    }

    fun setSeparatorPositions(positions: List<Int>) {
        separatorPositions = positions
        invalidateItemDecorations()
    }

    override fun onChildAttachedToWindow(child: View) {
        super.onChildAttachedToWindow(child)
        val headline = child.findViewById<TextView>(R.id.carousel_headline) ?: return
        TextViewCompat.setAutoSizeTextTypeWithDefaults(
            headline,
            if (applyHeadlineResize) TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM else TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE
        )
    }
}
