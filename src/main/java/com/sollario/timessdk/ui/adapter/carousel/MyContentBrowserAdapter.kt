/*
 * Drives a RecyclerView list of bookmarked pages on top of TemplatePageBrowserAdapter. getLayout
 * picks a PDF-page or article-page row by view type. getViewHolder builds a BookmarkViewHolder and
 * styles it once from the styling manager and styleSettings. onBindViewHolder adds section and
 * edition text after the base class binds each row. The holder's icon carries a REMOVE_BOOKMARK
 * action tag and a position tag, and shares the adapter's item click listener. Any failure is
 * passed to ReaderManager.reportError instead of being thrown.
 */
package com.sollario.timessdk.ui.adapter.carousel

import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.sollario.configlib.model.Font
import com.sollario.configlib.util.TemplateConsts
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.images.ImageOptions
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.PageBrowserPage
import com.sollario.timessdk.SdkManagerInstance
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

class MyContentBrowserAdapter(options: ImageOptions) : TemplatePageBrowserAdapter(options) {

    override fun getLayout(viewType: Int): Int {
        // View type 4 gets the PDF page bookmark layout; every other value, including unknown
        // ones, falls back to the article layout.
        return if (viewType == 4) {
            R.layout.item_template_pdfpage_bookmark
        } else R.layout.item_template_articlepage_bookmark
    }

    override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
        // The holder is created outside the try so it is still returned, perhaps only partly
        // styled, if any styling step throws.
        val holder = BookmarkViewHolder(view, mItemClickListener)
        try {

            if (holder.icon != null && styleSettings != null) {
                val color: String? = styleSettings?.mPrimaryColor
                // A null or empty primary color tints the icon with the key's default; otherwise
                // the string goes through Color.parseColor, and a malformed value throws into the
                // catch, so the remaining styling steps do not run.
                if (!TextUtils.isEmpty(color)) {
                    ReaderManagerInstance.getInstance().getStylingManager()?.applyImageTint(
                        holder.icon,
                        "reader_icon_primary",
                        android.graphics.Color.parseColor(color)
                    )
                } else {
                    ReaderManagerInstance.getInstance().getStylingManager()?.applyImageTint(
                        holder.icon,
                        "reader_icon_primary"
                    )
                }
            }

            // The secondary font is a default: headline, section and edition fonts from
            // mFontSettings may replace it below, but pageNumber always keeps it.
            holder.headline?.typeface = mSecondaryFont
            holder.pageNumber?.typeface = mSecondaryFont
            holder.sectionName?.typeface = mSecondaryFont
            holder.editionName?.typeface = mSecondaryFont


            // Default text colors come first so the per-font colors applied later take precedence.
            ReaderManagerInstance.getInstance().getStylingManager()
                ?.applyTextColor(holder.headline, "reader_text_primary")
            ReaderManagerInstance.getInstance().getStylingManager()
                ?.applyTextColor(holder.sectionName, "reader_text_primary")
            ReaderManagerInstance.getInstance().getStylingManager()
                ?.applyTextColor(holder.editionName, "reader_text_primary")
            ReaderManagerInstance.getInstance().getStylingManager()
                ?.applyTextColor(holder.pageNumber, "reader_text_primary")


            if (styleSettings != null) {
                if (styleSettings?.fonts != null) {

                    // Mapping is headline font to headline, subheadline font to sectionName, and
                    // description font to editionName; a missing entry leaves that view on the
                    // defaults set above.
                    val headlineFont: Font? =
                        styleSettings?.fonts
                            ?.get(TemplateConsts.TemplateFonts.FONT_HEADLINE)
                    if (headlineFont != null) {
                        ReaderManagerInstance.getInstance().getStylingManager()?.applyTextColor(
                            holder.headline,
                            "reader_text_primary",
                            android.graphics.Color.parseColor(headlineFont.fontColor)
                        )

                        // The Kotlin textSize setter calls TextView.setTextSize(float), so
                        // mFontSize is read as sp, e.g. 18f gives 18sp.
                        holder.headline?.textSize = headlineFont.fontSize
                        // If SdkManagerInstance.sdkManager, its readerManager or the styling manager
                        // is null, the chain yields null and the typeface is reset to the platform
                        // default, replacing mSecondaryFont.
                        holder.headline?.typeface = SdkManagerInstance.sdkManager?.readerManager
                            ?.getStylingManager()?.getFont(headlineFont.fontName)
                    }
                    val subheadlineFont: Font? =
                        styleSettings?.fonts?.get(TemplateConsts.TemplateFonts.FONT_SUBHEADLINE)

                    if (subheadlineFont != null) {
                        ReaderManagerInstance.getInstance().getStylingManager()?.applyTextColor(
                            holder.sectionName,
                            "reader_text_primary",
                            android.graphics.Color.parseColor(subheadlineFont.fontColor)
                        )

                        holder.sectionName?.textSize = subheadlineFont.fontSize
                        holder.sectionName?.typeface = SdkManagerInstance.sdkManager?.readerManager
                            ?.getStylingManager()?.getFont(subheadlineFont.fontName)
                    }
                    val editionFont: Font? =
                        styleSettings?.fonts?.get(TemplateConsts.TemplateFonts.FONT_DESCRIPTION)

                    if (editionFont != null) {
                        ReaderManagerInstance.getInstance().getStylingManager()?.applyTextColor(
                            holder.editionName,
                            "reader_text_primary",
                            android.graphics.Color.parseColor(editionFont.fontColor)
                        )

                        holder.editionName?.textSize = editionFont.fontSize

                        holder.editionName?.typeface = SdkManagerInstance.sdkManager?.readerManager
                            ?.getStylingManager()?.getFont(editionFont.fontName)
                    }
                }
            }
        } catch (th: Throwable) {
            // The simple class name of the adapter identifies the source of the error.
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    this.javaClass.simpleName,
                    th
                )
            )
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Base binding runs first; this override only adds fields for BookmarkViewHolder rows, and
        // other holder types pass through untouched.
        super.onBindViewHolder(holder, position)
        try {

            if (holder is BookmarkViewHolder) {
                // The position is written again on every bind because holders are recycled, so the
                // tag always matches the row currently shown.
                holder.icon?.setTag(com.sollario.reader_sdk.R.id.tag_metaPosition, position)

                // Items must be PageBrowserPage; any other type throws here, the catch reports it,
                // and the row keeps whatever section and edition text it had before.
                val page = items[position] as PageBrowserPage

                holder.sectionName?.text = page.meta

                holder.editionName?.text = page.date
            }
        } catch (th: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    this.javaClass.simpleName,
                    th
                )
            )
        }
    }

    /**
     * Declared inner so init can reach the adapter's own mItemClickListener.
     */
    inner class BookmarkViewHolder(itemView: View, itemClickListener: View.OnClickListener?) :
        com.sollario.reader_sdk.adapter.ImageCarouselAdapter.PopupImageVH(
            itemView,
            itemClickListener
        ) {

        var sectionName: TextView? = null

        var editionName: TextView? = null

        var icon: AppCompatImageView? = null

        /**
         * Any of the three ids missing from the inflated layout leaves its field null, and every
         * later use goes through a safe call.
         */
        override fun init(itemView: View) {
            super.init(itemView)
            try {
                sectionName = itemView?.findViewById(R.id.item_template_sectionName)
                editionName = itemView?.findViewById(R.id.item_template_editionName)
                icon = itemView?.findViewById(R.id.item_template_icon)
                // Tapping the icon removes the bookmark
                icon?.setTag(
                    com.sollario.reader_sdk.R.id.tag_itemAction,
                    Action.ActionName.REMOVE_BOOKMARK
                )
                // The icon gets the same listener as the row, so that listener can read the action
                // and position tags from the view it receives.
                icon?.setOnClickListener(this@MyContentBrowserAdapter.mItemClickListener)
            } catch (th: Throwable) {
                ReaderManager.reportError(
                    ContentException(
                        ContentException.Reason.EXCEPTION,
                        BookmarkViewHolder::class.java.simpleName,
                        th
                    )
                )
            }
        }
    }
}
