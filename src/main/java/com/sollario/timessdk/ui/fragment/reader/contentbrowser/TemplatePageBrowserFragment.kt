/*
 * Adapts the reader's page browser to template editions. It builds a carousel entry for each
 * template page, with a name and a thumbnail URL, groups pages under section tabs, and colours the
 * tab strip to match the section that is showing. applyStyleSettings stores the style and hands it
 * to the carousel. applyStyle then resolves fonts through the SDK styling manager and paints the
 * background, the controls and the tab text; setupViews runs it again once the views exist. Page
 * changes, index clicks and tab updates all end in applySectionColour, and each step reports its
 * exceptions through ReaderManager.reportError instead of throwing them.
 */
package com.sollario.timessdk.ui.fragment.reader.contentbrowser

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.tabs.CustomTabLayout
import com.google.android.material.tabs.TabLayout
import com.sollario.configlib.model.StyleSettings
import com.sollario.configlib.util.TemplateConsts
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.images.ImageOptions
import com.sollario.reader_sdk.component.listener.IBrowsable
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.PageBrowserPage
import com.sollario.reader_sdk.component.`object`.content.ReaderSection
import com.sollario.reader_sdk.component.`object`.content.template.TemplateEdition
import com.sollario.reader_sdk.component.`object`.content.template.TemplateImage
import com.sollario.reader_sdk.component.`object`.content.template.TemplatePage
import com.sollario.reader_sdk.component.`object`.content.template.TemplateSection
import com.sollario.reader_sdk.component.`object`.content.template.TemplateVideo
import com.sollario.reader_sdk.fragment.pagebrowser.PSPageBrowserFragment
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.timessdk.ui.widget.carousel.TemplateCarouselView
import com.sollario.utilities.ColourUtils
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R
import java.util.Locale

/**
 * Open so that subclasses can change tab backgrounds and page building; the overrides marked final
 * keep tab lookup, typefaces and tab text fixed.
 */
open class TemplatePageBrowserFragment: PSPageBrowserFragment<IBrowsable>() {

    //region Constants

    companion object {
        @JvmField
        val defaultPosition = 0
    }

    //endregion

    //region Declarations

    var titleFont :Typeface? = null
    /**
     * Set from the subtitle font in applyFonts, while titleFont above comes from the title font.
     * getDefaultTabTypeface and getSelectedTabTypeface return them and fall back to the base class
     * while they are null.
     */
    @JvmField
    var defaultTabTypeface :Typeface? = null
    /**
     * The last StyleSettings passed to applyStyleSettings. applyStyle does nothing while this is
     * null, and loadContent forwards it to the carousel.
     */
    var style: StyleSettings? = null
    /**
     * The inner container found by id in setupViews, and the target of the background colour; it
     * is null until setupViews has run.
     */
    var contentView: ViewGroup? = null
    /**
     * disableHeadlineResize sets this to false, and loadContent passes the current value to the
     * carousel.
     */
    var applyHeadlineResize: Boolean = true
    /**
     * Read only in loadContent, so a change reaches the carousel the next time content loads.
     */
    var showPageTitles: Boolean = true

    //endregion

    //region Style
    fun applyFonts(style: StyleSettings){
        // Entries are looked up by TemplateConsts.TemplateFonts keys. If a lookup throws, the
        // catch below leaves the remaining fonts unassigned.
        var fonts = style.fonts

        // A missing SDK instance, map or entry gives a null font. The getters then fall back to
        // the base typefaces.
        try {
            // The headline font becomes the primary font and the subheadline font the secondary
            // font.
            mPrimaryFont = SdkManagerInstance.sdkManager?.readerManager
                ?.stylingManager?.getFont(fonts?.get(TemplateConsts.TemplateFonts.FONT_HEADLINE)?.fontName)

            mSecondaryFont = SdkManagerInstance.sdkManager?.readerManager
                ?.stylingManager?.getFont(fonts?.get(TemplateConsts.TemplateFonts.FONT_SUBHEADLINE)?.fontName)

            // The title font is used for the selected tab and the subtitle font for unselected
            // tabs.
            titleFont = SdkManagerInstance.sdkManager?.readerManager
                ?.stylingManager?.getFont(fonts?.get(TemplateConsts.TemplateFonts.FONT_TITLE)?.fontName)

            defaultTabTypeface = SdkManagerInstance.sdkManager?.readerManager
                ?.stylingManager?.getFont(fonts?.get(TemplateConsts.TemplateFonts.FONT_SUBTITLE)?.fontName)

        } catch (exception: Exception) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, this::class.java.simpleName, exception))
        }
    }

    /**
     * Can be called more than once. applyStyleSettings and setupViews both call it, so the style
     * is applied whichever of the two happens last.
     */
    fun applyStyle(){
        try {
            // This return inside the try ends the whole method when no style has been set.
            var style = this.style ?: return
            var fonts = style.fonts

            //Apply Background Colour
            val backgroundColour = if(!(style.backgroundColour.isNullOrEmpty())) Color.parseColor(style.backgroundColour) else Int.MAX_VALUE
            // A null or empty colour is passed to the styling manager as Int.MAX_VALUE. A
            // malformed colour string makes Color.parseColor throw, and the catch below then skips
            // all the remaining styling, fonts included.
            ReaderManagerInstance.getInstance()
                .stylingManager.applyBackgroundColor(contentView, "reader_pagebrowser_bg", backgroundColour)

            // Fonts are resolved after the background, so a bad background colour also stops font
            // loading.
            applyFonts(style)

            //Controls Colour
            style.toolbar?.let {
                // The toolbar colour paints both the jump controls and the section tabs.
                // applySectionColour later replaces the tab background for each section.
                if(!(it.backgroundColour.isNullOrEmpty())) {
                    mJumpControlsView?.setBackgroundColor(Color.parseColor(it.backgroundColour))
                    mSectionTabs?.setBackgroundColor(Color.parseColor(it.backgroundColour))
                }
            }

            //Tab Colours
            val titleColour = fonts?.get(TemplateConsts.TemplateFonts.FONT_TITLE)?.fontColor
            val subTitleColour = fonts?.get(TemplateConsts.TemplateFonts.FONT_SUBTITLE)?.fontColor

            // Text colours are changed only when both the title and the subtitle colour are
            // present. In setTabTextColors(normal, selected), unselected tabs get the subtitle
            // colour and the selected tab gets the title colour. The title size is passed on only
            // when the tab view is a CustomTabLayout.
            if(!(titleColour.isNullOrEmpty()) && !(subTitleColour.isNullOrEmpty())) {
                fonts?.get(TemplateConsts.TemplateFonts.FONT_TITLE)?.fontSize?.let { (mSectionTabs as? CustomTabLayout)?.setTabTextSize(it) }

                mSectionTabs?.setTabTextColors(
                    ColourUtils.parseColour(subTitleColour),
                    ColourUtils.parseColour(fonts?.get(TemplateConsts.TemplateFonts.FONT_TITLE)?.fontColor)
                )
            }
        } catch (exception: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, this::class.java.simpleName, exception))
        }
    }

    /**
     * Updates the field and pushes it to the carousel at once if the carousel exists; loadContent
     * applies it again later.
     */
    fun disableHeadlineResize(disableHeadlineResize: Boolean) {
        applyHeadlineResize = false
        (mImageCarouselView as? TemplateCarouselView)?.setApplyHeadlineResize(applyHeadlineResize)
    }

    /**
     * The style is stored before anything that can throw, so applyStyle and a later loadContent
     * still see it if the carousel update fails.
     */
    fun applyStyleSettings(style: StyleSettings?) {
        this.style = style
        try {
            (mImageCarouselView as? TemplateCarouselView)?.setStyle(style)
            // The secondary font is resolved here as well as in applyFonts.
            mSecondaryFont = SdkManagerInstance.sdkManager?.readerManager?.stylingManager?.getFont(style?.fonts?.get(TemplateConsts.TemplateFonts.FONT_SUBHEADLINE)?.fontName)

            applyStyle()
        } catch (exception: Throwable){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, this::class.java.simpleName, exception))
        }
    }

    /**
     * Finds the section by a case-insensitive name match, where the first match wins. For example,
     * "NEWS" matches a section called "News". An unknown name, a null name or a section without a
     * colour gives the default colour from the string resource. An edition that is not a
     * TemplateEdition, or one without sections, leaves the colour as it is.
     */
    fun applySectionColour(sectionName: String?) {
        try {
            val edition = mPageCollection as? TemplateEdition
            // Returns early when there are no template sections, so the loop below always has
            // something to search.
            if (edition?.getTemplateSections().isNullOrEmpty()) return

            var section :TemplateSection? = null
            for (thisSection in edition?.getTemplateSections() ?: return) {
                if (thisSection.name.equals(sectionName, true)) {
                    section = thisSection
                    break
                }
            }

            // A null mSectionTabs throws here, and the exception is reported rather than passed
            // on.
            if (section == null) {
                mSectionTabs!!.setBackgroundColor(
                    Color.parseColor(getString(R.string.defaults_tabs_noSection))
                )
            } else if (!section.colour.isNullOrEmpty()) {
                mSectionTabs!!.setBackgroundColor(
                    ColourUtils.parseColour(section.colour)
                )
            } else {
                mSectionTabs!!.setBackgroundColor(
                    Color.parseColor(getString(R.string.defaults_tabs_noSection))
                )
            }
        } catch (exception: Throwable){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, this::class.java.simpleName, exception))
        }
    }

    /**
     * Gives each tab view a tint selector drawable as its background. updateTab calls this after
     * the base class has updated the tab.
     */
    open fun applyTabBackground(it: TabLayout.Tab?) {
        try {
            it?.view?.background = ResourcesCompat.getDrawable(
                resources,
                R.drawable.selector_tab_background_tint,
                null
            )
        } catch (exception: Exception) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, this::class.java.simpleName, exception))
        }
    }

    //endregion

    //region PSPageBrowserFragment Override Methods

    override fun buildImageOptions(): ImageOptions {
        // FIT_CENTER scales loaded thumbnails to fit inside the view and keeps their aspect ratio.
        val options = super.buildImageOptions()
        options.loadedScaleType = ImageView.ScaleType.FIT_CENTER
        return options
    }

    /**
     * Only TemplatePage items are handled here. Any other item, or an exception, falls through to
     * the base class. The thumbnail URL is chosen in this order: the page thumbnail, then for
     * article types the lead asset, then the first video, then the first image, and finally a page
     * JPG endpoint.
     */
    override fun buildPageBrowserPage(browsable: IBrowsable?): PageBrowserPage {
        try {
            //Template PageBrowser Item
            if (browsable is TemplatePage) {
                var browsableUrl = browsable.thumbnailUrl
                val item = PageBrowserPage()
                // The original template name is the key of the switch below that picks the naming
                // rule.
                item.displayName = browsable.originalTemplateName

                //Edition vs Local
                val editionGuid = browsable.editionGuid
                // Decides how getImageUrl builds asset URLs; with no SDK instance the edition
                // counts as not local.
                val localEdition = SdkManagerInstance.sdkManager?.isEditionDownloaded(editionGuid) ?: false

                //Get URL or Name(optional)
                when (item.displayName) {
                    "templateWebview" -> {
                        // Webview pages keep their own id, name and thumbnail.
                        item.id = browsable.id
                        browsableUrl = browsable.thumbnailUrl
                        item.name = browsable.name
                    }
                    "templateArticle",
                    "page_pdf",
                    "replica_pdf_page" -> {
                        //Update name if needed
                        if (item.displayName == "replica_pdf_page" && browsable.level == "section") {
                            // Section-level replica PDF pages get no name.
                            item.name = null
                        } else {
                            val articles = browsable.fullArticles
                            if (articles.isNullOrEmpty()) {
                                // With no articles the name comes from the page number; for
                                // example, pageNum 5 gives "Page 5".
                                item.name = "Page ${browsable.pageNum}"
                            } else {
                                val firstArticle = articles.firstOrNull()
                                if (firstArticle != null) {
                                    // Attempt to get lead asset
                                    firstArticle.leadAsset?.let { leadAsset ->
                                        when (leadAsset) {
                                            is TemplateImage -> {
                                                // A lead asset replaces the thumbnail URL even when
                                                // one was already set. If getImageUrl gives null,
                                                // the empty check below looks for other media.
                                                browsableUrl =
                                                    SdkManagerInstance.sdkManager?.getImageUrl(
                                                        leadAsset.image,
                                                        leadAsset.imageSmall,
                                                        localEdition,
                                                        browsable.editionGuid
                                                    )
                                            }
                                            is TemplateVideo -> {
                                                browsableUrl =
                                                    SdkManagerInstance.sdkManager?.getImageUrl(
                                                        leadAsset.videoImageUrl,
                                                        leadAsset.videoImageUrlSmall,
                                                        localEdition,
                                                        browsable.editionGuid
                                                    )
                                            }
                                        }
                                    }

                                    // If lead asset didn't alter url, try and find image
                                    if (browsableUrl.isNullOrEmpty()) {
                                        // Get first video or image in article (if available)
                                        val videos = firstArticle.videos
                                        val images = firstArticle.images

                                        // Reached only while the URL is still empty. Videos are
                                        // tried before images, and an element of the wrong type
                                        // throws, so the base class builds the page instead.
                                        if (!videos.isNullOrEmpty()) {
                                            browsableUrl =
                                                SdkManagerInstance.sdkManager?.getImageUrl(
                                                    (videos[0] as TemplateVideo).videoImageUrl,
                                                    (videos[0] as TemplateVideo).videoImageUrlSmall,
                                                    localEdition,
                                                    browsable.editionGuid
                                                )
                                        } else if (!images.isNullOrEmpty()) {
                                            browsableUrl =
                                                SdkManagerInstance.sdkManager?.getImageUrl(
                                                    (images[0] as TemplateImage).image,
                                                    (images[0] as TemplateImage).imageSmall,
                                                    localEdition,
                                                    browsable.editionGuid
                                                )
                                        }
                                    }

                                    //Get title of the article
                                    if (!firstArticle.headline.isNullOrEmpty()) {
                                        // The full headline is preferred over the short one; if
                                        // both are empty, the name stays unset.
                                        item.name = firstArticle.headline
                                    } else if (!firstArticle.shortHeadline.isNullOrEmpty()) {
                                        item.name = firstArticle.shortHeadline
                                    }
                                }
                            }
                        }
                    }
                    "advert_pdf",
                    "advert_html",
                    "jpeg",
                    "pdf",
                    "templateSection",
                    "templateMultiArticles" -> {
                        // These template types are named after their section.
                        item.name = browsable.section
                    }
                }

                //Get thumbnail from latest available sources(if needed)
                if (browsableUrl.isNullOrEmpty()) {
                    // The iosPid value selects the PID form of the JPG endpoint.
                    val pageId = browsable.iosPid
                    // In a popup the page id endpoint is always used, even when a PID is present.
                    if (mIsPopup == true) { //If Popup Use Id Endpoint
                        browsableUrl = SdkManagerInstance.sdkManager?.readerManager?.endpointManager?.getPageJpgEndpoint(browsable.pageId, 0L).toString()
                    } else if(!pageId.isNullOrEmpty()) { //Else try to use PID endpoint
                        browsableUrl = SdkManagerInstance.sdkManager?.readerManager?.endpointManager?.getPageJpgEndpoint(pageId, browsable.isEncrypted, 0L).toString()
                    } else {
                        // When neither endpoint applies, the URL is an empty string.
                        browsableUrl = ""
                    }
                }

                // These fields are filled for every template page, whichever naming rule applied
                // above.
                item.url = browsableUrl
                item.isEncrypted = browsable.isEncrypted
                item.number = browsable.pageNum
                return item
            }
        } catch (exception:Exception){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, this::class.java.simpleName, exception))
        }

        // Used for non-template items and after any failure above.
        return super.buildPageBrowserPage(browsable)
    }

    /**
     * Converts the page's list index to a 1-based page number. The sections are then scanned from
     * the last to the first, and the first whose startPage is at or below that number gives the
     * tab index. For example, with sections starting at 1, 5 and 9, the page at index 6 is page 7,
     * which gives tab 1.
     */
    final override fun findTabForPage(page: IBrowsable?): TabLayout.Tab? {
        var tab: TabLayout.Tab? = null
        // Returns a null tab without searching when there is no page.
        if (page == null) return null
        try {
            val position = mPages!!.indexOf(page)
            var thisPosition = position + 1
            for (i in mSections!!.indices.reversed()) {
                if (thisPosition >= (mSections!![i] as ReaderSection).startPage) {
                    thisPosition = i
                    break
                }
            }

            tab = mSectionTabs!!.getTabAt(thisPosition)

            // Tab text is upper-cased by getTextForSectionTab, and the match in applySectionColour
            // ignores case, so the section is still found.
            applySectionColour((tab?.text as String?))
        } catch (exception: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, this::class.java.simpleName, exception))
        }
        return tab
    }

    /**
     * Falls back to the base typeface until applyFonts has set a subtitle font.
     */
    final override fun getDefaultTabTypeface(): Typeface? {
        return defaultTabTypeface ?: super.getDefaultTabTypeface()
    }

    override fun getLayout(): Int {
        return R.layout.ps_template_pagebrowser_fragment
    }

    /**
     * Falls back to the base typeface until applyFonts has set a title font.
     */
    final override fun getSelectedTabTypeface(): Typeface? {
        return titleFont ?: super.getSelectedTabTypeface()
    }

    /**
     * Locale.ROOT keeps the upper-casing the same on every device locale, for example Turkish
     * dotted i.
     */
    final override fun getTextForSectionTab(section: ReaderSection?): String {
        return super.getTextForSectionTab(section).uppercase(Locale.ROOT)
    }

    /**
     * The base class handles the page change first, and then the tabs are updated for the page at
     * the new position.
     */
    final override fun handlePageChanged(position: Int, browsable: IBrowsable?) {
        super.handlePageChanged(position, browsable)
        // Update indicator
        try {
            var page: IBrowsable? = getPageForPosition(position)
            if (page != null) {
                updateTabs(page)
            }
        } catch (exception: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, this::class.java.simpleName, exception))
        }
    }

    /**
     * Sets up the carousel before super.loadContent, so the settings are in place when the base
     * class loads pages. The hard casts throw if the carousel is not a TemplateCarouselView, and
     * that aborts only this setup.
     */
    public override fun loadContent() {
        try {
            //Setup Carousel View
            if(mPages != null && mImageCarouselView != null){
                //Enable Page Titles
                mImageCarouselView?.setUsePageDisplayName(false)
                // Labels are used instead of display names, and popup mode is turned on.
                mImageCarouselView?.setUsePageLabel(true)
                mImageCarouselView?.setPopup(true)

                //Apply style if available
                (mImageCarouselView as TemplateCarouselView).setStyle(style)
                (mImageCarouselView as TemplateCarouselView).setApplyHeadlineResize(applyHeadlineResize)
                (mImageCarouselView as TemplateCarouselView).setShowPageTitles(showPageTitles)

                //Apply separator pages
                if (mSections != null) {
                    // A startPage is 1-based, so subtracting 1 gives the carousel index, clamped
                    // at 0. For example, startPage 1 and startPage 0 both give 0, and startPage 9
                    // gives 8.
                    val sections = mSections.filterNotNull()
                    val separators: MutableList<Int> = ArrayList(sections.size)
                    for (section in sections) {
                        var position = section.startPage - 1
                        if(position < 0){
                            position = 0
                        }

                        separators.add(position)
                    }
                    (mImageCarouselView as TemplateCarouselView).setSeparatorPositions(separators)
                }
            }
        } catch (exception: Throwable){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, this::class.java.simpleName, exception))
        }

        // Runs even when the carousel setup above failed.
        super.loadContent()

        try {
            //Redraw the carousel once more after a short delay
            mImageCarouselView?.postDelayed({
                mImageCarouselView?.invalidate()
            }, 1000L)
        } catch (exception: Exception) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, this::class.java.simpleName, exception))
        }
    }

    /**
     * The base class handles the click first. A position outside mPages throws, and that is
     * reported.
     */
    override fun onIndexClickedListener(view: View?, position: Int) {
        super.onIndexClickedListener(view, position)

        try {
            val page: IBrowsable? = mPages?.get(position)
            if (page is TemplatePage) {
                // Uses the page's own section name rather than tab text, then updates the tabs.
                applySectionColour(page.section)
                updateTabs(page)
            }
        } catch (exception: Throwable){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, this::class.java.simpleName, exception))
        }
    }

    /**
     * After the base appearance is set, the strip is recoloured for this tab. Text that is not a
     * String gives null, which selects the default colour.
     */
    final override fun setTabAppearance(tab: TabLayout.Tab?, notifyChanged: Boolean) {
        super.setTabAppearance(tab, notifyChanged)

        try {
            applySectionColour((tab?.text as? String))
        } catch (exception: Exception) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, this::class.java.simpleName, exception))
        }
    }

    /**
     * Left empty so that base tab colours do not overwrite the per-section colours.
     */
    final override fun setTabColours() {
        //Do nothing- colours are applied per section
    }

    /**
     * The base class parses the arguments first. "arg_pagenum" then overrides mStartPage when it
     * is present.
     */
    override fun setupArguments(arguments: Bundle?) {
        super.setupArguments(arguments)
        try {
            if (arguments != null) {
                if (arguments.containsKey("arg_pagenum")) {
                    mStartPage = arguments.getInt("arg_pagenum")
                }
            }
        } catch (exception: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, this::class.java.simpleName, exception))
        }
    }

    /**
     * Runs after the base views exist, so contentView can be found and applyStyle can reach the
     * tabs and controls.
     */
    override fun setupViews(contentView: View?) {
        super.setupViews(contentView)

        try {
            this.contentView =
                contentView?.findViewById<ViewGroup>(R.id.pageBrowser_content)

            applyStyle()
        } catch (exception: Exception) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, this::class.java.simpleName, exception))
        }
    }

    /**
     * The base class updates the tab before its background is replaced.
     */
    override fun updateTab(tab: TabLayout.Tab?) {
        super.updateTab(tab)

        try {
            applyTabBackground(tab)
        } catch (exception: Exception) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, this::class.java.simpleName, exception))
        }
    }

    //endregion
}
