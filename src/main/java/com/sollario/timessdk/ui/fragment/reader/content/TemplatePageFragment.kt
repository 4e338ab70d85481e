/*
 * A page of a template edition, drawn from the content model: the section on a section cover, then
 * each article's headline and byline, its images (a tap opens them in the media viewer) and its
 * videos as placeholders. The page's full articles come from the local store
 * (getTemplateArticlesFromDb) when it holds only their references. The page sits between the
 * toolbars, padded by the content delegate. A page that fails to load shows the error card
 * (TemplatePageErrorViewHolder) with the failure's details and a retry.
 */
package com.sollario.timessdk.ui.fragment.reader.content

import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.util.Base64
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.content.ContentOptions
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.images.ImageOptions
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.IContent
import com.sollario.reader_sdk.component.`object`.content.PageGroup
import com.sollario.reader_sdk.component.`object`.content.template.TemplateArticle
import com.sollario.reader_sdk.component.`object`.content.template.TemplatePage
import com.sollario.reader_sdk.fragment.page.PageFragment
import com.sollario.timessdk.ui.viewholder.TemplatePageErrorViewHolder
import com.sollario.timessdk.util.IContentDelegate
import com.sollario.utilities.ColourUtils
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

/**
 * Builds its views in code inside contentView and reports the outcome through contentLoaded or
 * contentFailed, both of which pass through the listener wrapped in loadPageContent.
 */
open class TemplatePageFragment : PageFragment() {

    var contentDelegate: IContentDelegate? = null
    var contentView: LinearLayout? = null
    var errorContainer: FrameLayout? = null
    var errorCard: TemplatePageErrorViewHolder? = null
    /**
     * Set on each loadPageContent; before that, contentLoaded and contentFailed do nothing.
     */
    private var contentListener: IContentManager.IContentListener? = null

    /** The template page shown (the first of its group). */
    val page: TemplatePage?
        get() = mContent?.page as? TemplatePage

    override fun getLayout(): Int = R.layout.fragment_template_page

    override fun setupViews(view: View?) {
        super.setupViews(view)
        contentView = view?.findViewById(R.id.templatePage_content)
        errorContainer = view?.findViewById(R.id.templatePage_errorContainer)
    }

    override fun getContentType(): String = "template"

    override fun getPageTypeDef(): String = "template"

    override fun loadPageContent(pageGroup: PageGroup, listener: IContentManager.IContentListener) {
        // The wrapper is set before anything can fail, so every failure below both shows the error
        // card and reaches the caller's listener.
        contentListener = object : IContentManager.IContentListener {
            override fun contentLoadingCompleted() = listener.contentLoadingCompleted()

            override fun failed(e: ContentException?) {
                // Posted to the root view because failures can arrive off the UI thread, while the
                // card touches views.
                mRootView?.post { showError(e) }
                listener.failed(e)
            }
        }
        // Clears any error card left from an earlier attempt, for instance after a retry.
        errorContainer?.removeAllViews()
        val page = page
        if (page == null) {
            contentFailed(ContentException(ContentException.Reason.INVALID_PAGES, javaClass.simpleName))
            return
        }
        // Pads the page before drawing, so the content sits between the toolbars from the start.
        refreshContent()
        // Draws at once when the full articles are already present or there are no article
        // references to resolve; otherwise the full articles are fetched by the page's id.
        if (page.fullArticles != null || page.articles.isNullOrEmpty()) {
            loadTemplate()
            return
        }
        val options = ContentOptions().apply { pageType = "template" }
        ReaderManagerInstance.getInstance().contentManager.getTemplateArticlesFromDb(listOf(page.id), options,
            object : IContentManager.IContentListListener<IContent> {
                override fun deliverContent(content: List<IContent>?) {
                    val articles = content.orEmpty().filterIsInstance<TemplateArticle>()
                    // Posted to the UI thread because loadTemplate adds views.
                    mRootView?.post {
                        if (articles.isEmpty()) {
                            // An empty result fails the page and puts its id under "arg_url" in
                            // the failure's details.
                            contentFailed(ContentException(ContentException.Reason.INVALID_PAGES, javaClass.simpleName)
                                .apply { params = hashMapOf("arg_url" to page.id) })
                        } else {
                            // Cached on the page, so a later load draws at once without asking the
                            // store again.
                            page.fullArticles = articles
                            loadTemplate()
                        }
                    }
                }

                override fun failed(e: ContentException?) {
                    // A null failure from the store is turned into INVALID_PAGES, so the card
                    // always has a cause.
                    contentFailed(e ?: ContentException(ContentException.Reason.INVALID_PAGES, javaClass.simpleName))
                }
            })
    }

    /** Draws the page; subclasses draw other kinds of page and call contentLoaded when done. */
    open fun loadTemplate() {
        // Returns without reporting either way when the views or the page are missing, so the
        // caller's listener then hears nothing.
        val container = contentView ?: return
        val page = page ?: return
        container.removeAllViews()
        try {
            // Only a "templateSection" page starts with its section title; sectionColour is
            // wrapped as "rgb(...)", so a value like "255,0,0" parses as red.
            if ("templateSection" == page.originalTemplateName) {
                container.addView(text(page.section, 28f, true).apply {
                    if (!page.sectionColour.isNullOrEmpty()) setTextColor(ColourUtils.parseColour("rgb(${page.sectionColour})"))
                })
            }
            (page.fullArticles ?: page.articles).orEmpty().forEach { addArticle(container, page, it) }
            // Reached only after every article has been added; an exception while drawing,
            // including undecodable Base64 in a placeholder, becomes an EXCEPTION failure instead.
            contentLoaded()
        } catch (e: Throwable) {
            contentFailed(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }
    }

    private fun addArticle(container: ViewGroup, page: TemplatePage, article: TemplateArticle) {
        // Each "<br />" in a headline becomes a space, so the headline reads as one line of text.
        container.addView(text(article.headline?.replace("<br />", " "), 22f, true))
        if (!article.byline.isNullOrEmpty()) container.addView(text(article.byline, 14f, false))
        // Tap positions are looked up in this combined media list, so an image's index counts the
        // article's videos as well; an item not in it gives -1.
        val media = article.getMedia()
        article.images.orEmpty().forEach { image ->
            val view = mediaView(container)
            val options = ImageOptions().apply { placeholder = placeholder(contentDelegate?.getPlaceholderImageBase64()) }
            // Images show their full-size URL, and a video shows its videoImageUrl under the video
            // placeholder.
            ReaderManagerInstance.getInstance().imageManager.loadImage(view, image.image, options)
            view.setOnClickListener { openImage(page, media.indexOf(image)) }
        }
        article.videos.orEmpty().forEach { video ->
            val view = mediaView(container)
            val options = ImageOptions().apply { placeholder = placeholder(contentDelegate?.getVideoPlaceholderImageBase64()) }
            ReaderManagerInstance.getInstance().imageManager.loadImage(view, video.videoImageUrl, options)
            view.contentDescription = video.videoCaption
            view.setOnClickListener { openImage(page, media.indexOf(video)) }
        }
    }

    /**
     * Padding is 8 raw pixels above and below, not density-scaled.
     */
    private fun text(value: String?, sizeSp: Float, bold: Boolean): TextView = TextView(requireContext()).apply {
        text = value
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        if (bold) setTypeface(typeface, Typeface.BOLD)
        setTextColor(resources.getColor(R.color.reader_text_primary, null))
        setPadding(0, 8, 0, 8)
    }

    private fun mediaView(container: ViewGroup): ImageView = ImageView(requireContext()).also {
        it.adjustViewBounds = true
        it.scaleType = ImageView.ScaleType.FIT_CENTER
        container.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * A null or empty string gives no placeholder, and bytes that do not decode to a bitmap also
     * give null.
     */
    private fun placeholder(base64: String?) = base64?.takeIf { it.isNotEmpty() }?.let {
        val bytes = Base64.decode(it, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { b -> BitmapDrawable(resources, b) }
    }

    /** The media viewer opens at the tapped image or video ("clickedImage"), its place in the article's media. */
    private fun openImage(page: TemplatePage, index: Int) {
        // Sent through the action manager, so whoever handles OPEN_CUSTOM_VIEW receives the page,
        // its guid and the start index.
        val action = Action(Action.ActionName.OPEN_CUSTOM_VIEW, javaClass.simpleName)
        action.addParam(Action.ActionParam.CUSTOM_VIEW, "clickedImage")
        action.addParam(Action.ActionParam.PAGE, page)
        action.addParam(Action.ActionParam.PAGE_GUID, page.id)
        action.addParam(Action.ActionParam.VALUE, index)
        ReaderManagerInstance.getInstance().actionManager.notify(action)
    }

    fun contentLoaded() {
        contentListener?.contentLoadingCompleted()
    }

    fun contentFailed(e: ContentException?) {
        contentListener?.failed(e)
    }

    /** Pads the page by the toolbars over and under it. */
    open fun refreshContent() {
        val page = page ?: return
        val delegate = contentDelegate ?: return
        mRootView?.apply {
            val top = delegate.getPageHeightWithNavBar(page)
            val bottom = delegate.getPageHeight(page)
            // Padding is only set when it differs, so a repeat refresh with the same values does
            // not request another layout.
            if (top != paddingTop || bottom != paddingBottom) setPadding(paddingLeft, top, paddingRight, bottom)
        }
    }

    /** The error card with the failure's details; its retry loads the page again. */
    fun showError(e: ContentException?) {
        // A failure while building the card is reported to ReaderManager instead of being thrown
        // from the posted block.
        try {
            val container = errorContainer ?: return
            container.removeAllViews()
            contentView?.removeAllViews()
            // The retry removes the card before loading again, and loadPageContent then clears the
            // container too.
            val card = TemplatePageErrorViewHolder(container, { container.removeAllViews(); loadContent() }, null)
            errorCard = card
            container.addView(card.itemView)
            card.showError(e)
        } catch (t: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
        }
    }
}
