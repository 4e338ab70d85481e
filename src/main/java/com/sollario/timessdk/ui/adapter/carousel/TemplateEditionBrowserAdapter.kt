/*
 * Renders an edition carousel in which each row holds an edition's main page and its sub pages
 * stacked inside one nested container, styled from the template fonts. When `enabled` is true
 * every row uses view type 4. `onBindViewHolder` then clears the row's container and inflates one
 * child per page, using layout 5, or layout 6 for the row at `mSelectedIndex`. It binds each child
 * with `doBindForViewHolder` and marks it as now reading, opened or darkened. `containsPage`
 * decides "opened" from `browsableByPosition`, which must be filled by adapter position before
 * binding. `initImageOptions` loads the styling manager and label strings that the later binding
 * reads.
 */
package com.sollario.timessdk.ui.adapter.carousel

import android.graphics.Color
import android.text.TextUtils
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.sollario.configlib.util.TemplateConsts
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.adapter.ImageCarouselAdapter
import com.sollario.reader_sdk.component.images.ImageOptions
import com.sollario.reader_sdk.component.listener.IBrowsable
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.PageBrowserPage
import com.sollario.reader_sdk.component.styling.IStylingManager
import com.sollario.reader_sdk.util.PSLanguageTranslations
import com.sollario.timessdk.SdkManagerInstance
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R
import java.util.ArrayList
import java.util.Locale

open class TemplateEditionBrowserAdapter(options: ImageOptions) : TemplatePageBrowserAdapter(options) {

    /**
     * Values are read by `containsPage` as `ArrayList<IBrowsable?>` keyed by adapter position; a
     * position with no entry means none of that row's pages count as opened.
     */
    var browsableByPosition : SparseArray<Any?>? = null
    var stylingManager : IStylingManager? = null

    /**
     * Label for the page being read; stays null if no application context was available in
     * `initImageOptions`, so the label then shows no text.
     */
    var nowReadingText: String? = null
    var openedText: String? = null
    /**
     * When empty, the selected row's main page is marked as now reading; otherwise the sub page
     * whose name equals this value is marked instead, e.g. "Sport" among sub pages "News" and
     * "Sport".
     */
    var selectedPageName: String? = null


    /**
     * Row holder for view type 4; `titleView` shows the edition date and `container` receives one
     * inflated child per page.
     */
    inner class NestedViewHolder(view: View, listener: View.OnClickListener?) : ImageCarouselAdapter.PopupImageVH(view, listener) {

        var container: ViewGroup? = null
        var titleView : AppCompatTextView? = null

        override fun init(view: View) {
            super.init(view)
            titleView = view?.findViewById(R.id.item_nested_title)
            container = view?.findViewById(R.id.item_nested_container)
        }

    }

    /**
     * Runs the base setup first, then caches the SDK styling manager and the two label strings
     * from resources.
     */
    override fun initImageOptions(options: ImageOptions?) {
        super.initImageOptions(options)

        stylingManager = SdkManagerInstance.sdkManager?.readerManager?.stylingManager
        val context: android.content.Context? = SdkManagerInstance.sdkManager?.readerManager?.applicationContext
        if (context != null) {
            nowReadingText = context.getString(R.string.browser_editions_nowReading)
            openedText = context.getString(R.string.browser_editions_opened)
        }
    }

    // View types: 4 = nested edition, 5 = edition page, 6 = selected edition page.
    override fun getItemViewType(position: Int): Int {
        // The fallback to the base view type below is reached only if reading `enabled` throws.
        try {
            return if (enabled) 4 else 1
        } catch (t: Throwable){
            t.printStackTrace()
        }
        return super.getItemViewType(position)
    }

    override fun getLayout(viewType: Int): Int {
        when(viewType){
            4 -> return R.layout.item_template_nested_page
            5 -> return R.layout.item_template_edition_content
            6 -> return R.layout.item_template_edition_content_selected
            else -> return super.getLayout(viewType)
        }
    }

    /**
     * Type 4 builds a row holder; every other type, including 5 and 6, is built by the base class
     * as type 2 and differs only by the layout it was inflated from.
     */
    override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {

        when(viewType){
            4 ->  {
                val holder: NestedViewHolder = NestedViewHolder(view, mItemClickListener)
                try {
                    holder.titleView?.setTypeface(mPrimaryFont)
                    holder.titleView?.setVisibility(TextView.VISIBLE)
                    // `Color.parseColor` throws on a null or malformed `backgroundColor`, which
                    // skips the remaining title styling; the error is reported and the holder is
                    // still returned.
                    holder.titleView?.setBackgroundColor(Color.parseColor(styleSettings?.backgroundColour))
                    val font = styleSettings?.fonts?.get(TemplateConsts.TemplateFonts.FONT_TITLE)
                    if(font != null){
                        // Template title font overrides the primary font set above, along with its
                        // color and size.
                        val typeface = stylingManager?.getFont(font.fontName)
                        holder.titleView?.setTypeface(typeface)
                        holder.titleView?.setTextColor(Color.parseColor(font.fontColor))
                        holder.titleView?.setTextSize(font.fontSize)
                    }
                } catch (t: Throwable){
                    ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, this.javaClass.simpleName, t))
                }
                return holder
            }
            else -> {
                val holder: RecyclerView.ViewHolder = super.getViewHolder(view, 2)
                try {
                    // Only `PopupImageVH` holders get headline and page number styling; other
                    // holders are returned unstyled.
                    if (holder is ImageCarouselAdapter.PopupImageVH) {
                        holder.headline?.setTypeface(mSecondaryFont)
                        holder.pageNumber?.setTypeface(mSecondaryFont)

                        var font = styleSettings?.fonts?.get(TemplateConsts.TemplateFonts.FONT_HEADLINE)
                        if(font != null) {
                            holder.headline?.setTextSize(font.fontSize)

                            var typeface = stylingManager?.getFont(font.fontName)
                            holder.headline?.setTypeface(typeface)

                            val styleManager = ReaderManagerInstance.getInstance()?.stylingManager
                            // The headline color goes through the reader's styling manager under
                            // the key `reader_text_primary`, with the template font's color passed
                            // along.
                            styleManager?.applyTextColor(holder.headline, "reader_text_primary", Color.parseColor(font.fontColor))
                        }

                        holder.pageNumber?.setTypeface(mSecondaryFont)
                        font = styleSettings?.fonts?.get(TemplateConsts.TemplateFonts.FONT_SUBHEADLINE)
                        if(font != null){
                            val typeface = stylingManager?.getFont(font.fontName)
                            holder.pageNumber?.setTypeface(typeface)

                            val styleManager = ReaderManagerInstance.getInstance()?.stylingManager
                            styleManager?.applyTextColor(holder.pageNumber, "reader_text_primary", Color.parseColor(font.fontColor))

                            holder.pageNumber?.setTextSize(font.fontSize)
                        }
                    }
                } catch (t: Throwable){
                    ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, this.javaClass.simpleName, t))
                }
                return holder
           }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        try{
            if(holder is NestedViewHolder){
                // The row's item must be a `PageBrowserPage`; a failed cast is caught below and
                // reported, leaving the row unbound.
                val page: PageBrowserPage = mItems[position] as PageBrowserPage

                // For header.
                if(!TextUtils.isEmpty(page.date)){
                    holder.titleView?.let{
                        // The selected row's date uses the title font and other rows use the
                        // subtitle font, each falling back to the primary font when null.
                        it.setText(page.date.uppercase(Locale.ROOT))
                        it.visibility = TextView.VISIBLE
                        if(mSelectedIndex == position)
                            it.setTypeface(titleFont ?: mPrimaryFont)
                        else
                            it.setTypeface(subtitleFont ?: mSecondaryFont ?: mPrimaryFont)
                    }
                } else {
                    holder.titleView?.visibility = TextView.GONE
                }

                // For the sub pages
                holder.container?.removeAllViews()
                var viewType: Int = 5;
                if (mSelectedIndex == position) {
                    viewType = 6
                }
                var nestedView = LayoutInflater.from(holder.itemView.context).inflate(getLayout(viewType), holder.container, false)
                var lockedImageOverlay: View? = nestedView?.findViewById(R.id.darkenerBox)
                // Each child gets its own holder built through `getViewHolder`, so it receives the
                // same font styling as top-level items.
                var pageHolder: RecyclerView.ViewHolder = getViewHolder(nestedView, viewType)
                doBindForViewHolder(pageHolder, position, page)

                if (pageHolder is ImageCarouselAdapter.PopupImageVH) {
                    pageHolder.headline?.setLines(1)
                    // Main page status order: selected with no sub page named means now reading
                    // with the overlay shown; found in `browsableByPosition` means opened with the
                    // overlay hidden; otherwise the overlay is shown and the label is blanked and
                    // hidden.
                    if (mSelectedIndex == position && TextUtils.isEmpty(selectedPageName)) {
                        lockedImageOverlay?.visibility = View.VISIBLE
                        pageHolder.pageNumber?.text = nowReadingText
                        pageHolder.pageNumber?.visibility = View.VISIBLE
                    } else if(containsPage(position, page)) {
                        lockedImageOverlay?.visibility = View.INVISIBLE
                        pageHolder.pageNumber?.text = openedText
                        pageHolder.pageNumber?.visibility = View.VISIBLE
                    } else {
                        lockedImageOverlay?.visibility = View.VISIBLE
                        pageHolder.pageNumber?.text = ""
                        pageHolder.pageNumber?.visibility = View.INVISIBLE
                    }
                }
                // Children are inflated with `attachToRoot` false, so each must be added here
                // explicitly.
                holder.container?.addView(pageHolder.itemView)

                page.subPages?.let {
                    for (p in it) {
                        // Sub pages reuse the row's view type, so all sub pages of the selected
                        // edition use the selected layout.
                        nestedView = LayoutInflater.from(holder.itemView.context).inflate(getLayout(viewType), holder.container, false)
                        pageHolder = getViewHolder(nestedView, viewType)
                        // Binds with the row position but with the sub page's own data, so
                        // `containsPage` checks the sub page against the row's browsable list.
                        doBindForViewHolder(pageHolder, position, p)
                        lockedImageOverlay = nestedView.findViewById(R.id.darkenerBox)

                        if (pageHolder is ImageCarouselAdapter.PopupImageVH) {
                            pageHolder.headline?.setLines(1)

                            // A sub page is now reading only in the selected row, only when
                            // `selectedPageName` is set, and only when its name matches exactly.
                            if (mSelectedIndex == position && !TextUtils.isEmpty(selectedPageName) && p.name == selectedPageName) {
                                lockedImageOverlay?.visibility = View.VISIBLE
                                pageHolder.pageNumber?.text = nowReadingText
                                pageHolder.pageNumber?.visibility = View.VISIBLE
                            } else {
                                if(containsPage(position, p)) {
                                    lockedImageOverlay?.visibility = View.INVISIBLE
                                    pageHolder.pageNumber?.text = openedText
                                    pageHolder.pageNumber?.visibility = View.VISIBLE
                                } else {
                                    lockedImageOverlay?.visibility = View.VISIBLE
                                    pageHolder.pageNumber?.text = ""
                                    pageHolder.pageNumber?.visibility = View.INVISIBLE
                                }
                            }

                        }
                        holder.container?.addView(pageHolder.itemView)
                    }
                }

            } else {
                super.onBindViewHolder(holder, position)
            }
        } catch (t: Throwable){
            // A failure partway leaves whatever children were already added in the container.
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, this.javaClass.simpleName, t))
        }
    }

    /**
     * An empty override, so this hook writes nothing to the page number label; the status branches
     * in `onBindViewHolder` set that label instead.
     */
    override fun bindPageNumber(holder: RecyclerView.ViewHolder, position: Int, translations: PSLanguageTranslations?, page: PageBrowserPage?) {
        // Do nothing!
    }

    /**
     * Returns true when the row's browsable list holds an item whose id equals the page's `meta`,
     * or the page's `id` when `meta` is empty. For example, `meta` "" and `id` "p1" matches an
     * item with id "p1". A missing list gives false, and any thrown error is reported and gives
     * false.
     */
    fun containsPage(position: Int, page: PageBrowserPage): Boolean {
        return try {
            val list : ArrayList<IBrowsable?>? = browsableByPosition?.get(position, null) as ArrayList<IBrowsable?>?
            val metaId: String? = if(TextUtils.isEmpty(page.meta)) page.id else page.meta
            var match: IBrowsable? = null
                list?.let {

                    match = it.firstOrNull {
                        metaId == it?.id
                    }
                }

            match != null
        } catch(t: Throwable){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, this.javaClass.simpleName, t))
            false
        }
    }
}
