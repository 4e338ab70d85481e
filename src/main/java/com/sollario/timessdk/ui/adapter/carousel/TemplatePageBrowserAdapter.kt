/*
 * Adapts the reader SDK's image carousel to template editions: each PageBrowserPage's displayName
 * becomes a view type, each view type picks a layout, and new view holders are styled from a
 * StyleSettings object. applyStyleSettings has to run before holders are created, because
 * getViewHolder reads mSecondaryFont and styleSettings only at that point, so holders built
 * earlier keep their older styling. bindPageNumber labels each page or hides the label. Failures
 * are caught and reported through ReaderManager instead of propagating to the RecyclerView.
 */
package com.sollario.timessdk.ui.adapter.carousel

import android.graphics.Color
import android.graphics.Typeface
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.sollario.configlib.model.StyleSettings
import com.sollario.configlib.util.TemplateConsts
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.adapter.ImageCarouselAdapter
import com.sollario.reader_sdk.component.images.ImageOptions
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.PageBrowserPage
import com.sollario.reader_sdk.util.PSLanguageTranslations
import com.sollario.timessdk.SdkManagerInstance
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

open class TemplatePageBrowserAdapter(options: ImageOptions): ImageCarouselAdapter(options) {

    /**
     * Read by getViewHolder for the headline's size, font and colour; set through
     * applyStyleSettings.
     */
    var styleSettings: StyleSettings? = null

    var titleFont: Typeface? = null
    var subtitleFont: Typeface? = null

    var enabled: Boolean = true

    /**
     * Each font is resolved by looking up a font name under one template font key; a null anywhere
     * in the chain leaves that font null. If a lookup throws, the later assignments are skipped
     * and those fonts keep their previous values.
     */
    fun applyStyleSettings(styleSettings: StyleSettings?){
        this.styleSettings = styleSettings
        try {
            mPrimaryFont = SdkManagerInstance.sdkManager?.readerManager?.getStylingManager()?.getFont(this.styleSettings?.fonts?.get(TemplateConsts.TemplateFonts.FONT_HEADLINE)?.fontName)
            mSecondaryFont = SdkManagerInstance.sdkManager?.readerManager?.getStylingManager()?.getFont(this.styleSettings?.fonts?.get(TemplateConsts.TemplateFonts.FONT_SUBHEADLINE)?.fontName)
            titleFont = SdkManagerInstance.sdkManager?.readerManager?.getStylingManager()?.getFont(this.styleSettings?.fonts?.get(TemplateConsts.TemplateFonts.FONT_TITLE)?.fontName)
            subtitleFont = SdkManagerInstance.sdkManager?.readerManager?.getStylingManager()?.getFont(this.styleSettings?.fonts?.get(TemplateConsts.TemplateFonts.FONT_SUBTITLE)?.fontName)
        } catch (t: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
        }
    }

    override fun bindPageNumber(
        holder: RecyclerView.ViewHolder,
        position: Int,
        translations: PSLanguageTranslations?,
        page: PageBrowserPage?
    ) {
        try {
            val pageNumber = (holder as? ImageViewHolder)?.pageNumber

            // Only ImageViewHolder instances with a page-number view are touched; other holders
            // pass through unchanged.
            if (holder is ImageViewHolder && pageNumber != null) {
                if (mShowPageNumbers) {
                    // The label falls back from date to name to number. For example, a page with
                    // no date, no name and number 12 shows "12". If all three are null, the text
                    // is set to null.
                    var text = page?.date //Default to Date
                    if (text == null) text =
                        page?.name //Fallback to name if date isn't set
                    if (text == null) text =
                        page?.number?.toString() //Fallback to page number if name isn't set

                    pageNumber.text = text
                } else {
                    // Checking first avoids setting a visibility the view already has.
                    if(pageNumber.visibility != View.GONE){
                        pageNumber.visibility = View.GONE
                    }
                }
            }
        } catch (t: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
        }
    }


    /**
     * Layout types: 2 is an article with an image, 3 is advert or image, 4 is PDF, 5 is an article
     * without an image, and 1 is the fallback. For example, "replica_pdf_page" gives 4, and
     * "templateArticle" with an empty url gives 5.
     */
    override fun getItemViewType(position: Int): Int {
        try {
            val currentPage = mItems.get(position) as PageBrowserPage
            val type = currentPage.displayName

            if (type != null) {
                when (type) {
                    "jpeg" -> return 3
                    "pdf" -> return 3
                    "replica_pdf_page", "page_pdf" -> return 4
                    "advert" -> return 3
                    "advert_pdf" -> return 3
                    "advert_html" -> return 3
                    "templateArticle" ->{
                        // An empty or null url sends the article to the no-image layout and,
                        // through getViewHolder, to PopupImageVH.
                        return if(currentPage.url.isNullOrEmpty()) 5 else 2
                    }
                    else -> return 1
                }
            }

            return 1
        } catch (t: Throwable) {
            t.printStackTrace()
        }

        // Reached only after an exception, such as a list item that is not a PageBrowserPage.
        return super.getItemViewType(position)
    }

    override fun getLayout(viewType: Int): Int {
        when(viewType){
            2 -> {
                return R.layout.item_template_articlepage
            }
            3 -> { //Ad
                return R.layout.item_template_advert
            }
            4 -> { //PDF
                return R.layout.item_template_pdf
            }
            5 -> { //Article without image
                return R.layout.item_template_articlepage_no_image
            }
            else -> {
                // Type 1 and any unlisted type use the no-text article layout.
                return R.layout.item_template_articlepage_notext
            }
        }
    }

    override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {

        val vh: RecyclerView.ViewHolder
        // Only type 5 gets a PopupImageVH, and the styling below therefore applies only to it.
        vh = when(viewType){
            5 -> {
                PopupImageVH(view, mItemClickListener)
            }
            else -> {
                super.getViewHolder(view, viewType)
            }
        }

        //Use styleSettings if available
        try {
            if (vh is PopupImageVH) {

                // The secondary font is a default that the headline font setting below may
                // replace.
                vh.headline?.typeface = mSecondaryFont
                vh.pageNumber?.typeface = mSecondaryFont

                if (styleSettings != null && styleSettings!!.fonts != null) {
                    val styleFont = styleSettings!!.fonts?.get(TemplateConsts.TemplateFonts.FONT_HEADLINE)
                    if (styleFont != null) {
                        val fontSize = styleFont.fontSize

                        if (vh.headline != null) {
                            // TextView.setTextSize(float) treats the value as scaled pixels, so
                            // fontSize 18 means 18sp.
                            vh.headline?.textSize = fontSize
                        }
                        if (vh.headline != null) {
                            vh.headline?.typeface =
                                SdkManagerInstance.sdkManager?.readerManager
                                    ?.getStylingManager()?.getFont(styleFont.fontName)
                        }
                        // A malformed or missing fontColor makes Color.parseColor throw, which
                        // skips the page-number sizing below.
                        ReaderManagerInstance.getInstance().stylingManager
                            ?.applyTextColor(
                                vh.headline,
                                "reader_text_primary",
                                Color.parseColor(styleFont.fontColor)
                            )

                        if (vh.pageNumber != null) {
                            vh.pageNumber!!.textSize = fontSize
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
        }

        // The holder is returned even if styling failed part-way.
        return vh

    }
}
