/*
 * The screen shown over the reader while a published edition downloads: the app's header image
 * and watermark, the edition's name, date and cover (its pullout's thumbnail for a pullout), the
 * download's progress and the copyright line. bindCollection fills in what the downloaded
 * edition adds.
 */
package com.sollario.timessdk.ui.fragment.published

import aglibs.loading.skeleton.drawer.ISkeletonDrawer
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.sollario.configlib.model.ConfigModel
import com.sollario.configlib.util.TemplateConsts
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.PageCollection
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.reader_sdk.component.`object`.content.template.TemplateEdition
import com.sollario.reader_sdk.component.`object`.content.template.TemplatePullout
import com.sollario.reader_sdk.fragment.BaseFragment
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.timessdk.data.model.PublishedEdition
import com.sollario.utilities.ColourUtils
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R
import com.tgam.BookmarkRefresher

class PublishedEditionLoadingScreen : BaseFragment() {
    private var config : ConfigModel? = null
    /**
     * Set only by bindCollection; until then the name, header and epoch-date paths see null and
     * fall back or skip.
     */
    var readerEdition: ReaderEdition? = null
    /**
     * Read for its guid, name, date string, named-edition flag and image; the guid keys both
     * listener registration and removal.
     */
    var publishedEdition: PublishedEdition? = null

    var templatePullout : TemplatePullout? = null


    private var watermarkImage : AppCompatImageView? = null
    private var coverImage : AppCompatImageView? = null
    private var headerImage : AppCompatImageView? = null
    private var editionNameView : AppCompatTextView? = null
    private var editionDateView : AppCompatTextView? = null
    private var downloadLabelView : AppCompatTextView? = null
    private var progressBar : ProgressBar? = null
    private var copyrightView : AppCompatTextView? = null


    /**
     * Kept as a field so onDestroy removes the exact instance that setupComponents registered.
     */
    private var editionListener: EditionLoadingListener? = null

    /**
     * Shows the publication name only when readerSettings.showPublicationName is true; a missing
     * config, readerSettings or flag all count as false and show the default string resource.
     */
    fun updateEditionName(){
        try{
            val isPublicationName = if(config?.appStyle?.readerSettings != null){
                config?.appStyle?.readerSettings?.showPublicationName?:false
            }else{
                false
            }

            if(isPublicationName){
                // Prefers the reader edition's publicationName over the published edition's name,
                // so the text improves once bindCollection supplies readerEdition; if both are
                // null the text is set to null.
                editionNameView?.text = readerEdition?.publicationName?:publishedEdition?.name

            }else{
                editionNameView?.text = getString(R.string.loading_screen_default_edition_name)

            }
        }catch (e : Throwable){
            e.printStackTrace()
        }


    }

    /**
     * Called from setupComponents and again from bindCollection, because the header URL depends on
     * readerEdition, which may still be null the first time. A non-template edition casts to null
     * before being passed to getTemplateImageUrl.
     */
    fun loadHeaderImage(){
        try{

            headerImage?.apply {

                val headerUrl = SdkManagerInstance.sdkManager?.getTemplateImageUrl(readerEdition as? TemplateEdition)

                // A null or empty URL skips loading, leaving whatever the view already shows.
                if(!headerUrl.isNullOrEmpty()){
                    // The URL is stored in the view's tag under tag_imageUrl before the image
                    // manager is asked to load it.
                    setTag(com.sollario.reader_sdk.R.id.tag_imageUrl, headerUrl)
                    ReaderManagerInstance.getInstance()?.imageManager?.loadImage(
                        this,
                        headerUrl
                    )
                }
            }
        }catch (e : Throwable){
            e.printStackTrace()
        }

    }

    override fun getLayout(): Int {
        return R.layout.fragment_published_loadingscreen
    }


    /**
     * Unregisters the download listener; if either the listener or the guid is null, nothing is
     * removed.
     */
    override fun onDestroy() {
        try{
            editionListener?.let { listener ->
                publishedEdition?.editionGuid?.let { guid ->
                    SdkManagerInstance.sdkManager?.publishedEditionsManager?.downloadManager?.removeListener(guid, listener)
                }
            }
        }catch (e : Throwable){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }

        // Drops the fragment's references to several views; each cleanup block reports its own
        // error so one failure does not skip the other.
        try{

            this.coverImage = null
            this.headerImage = null
            this.editionNameView = null
            this.editionDateView = null
            this.downloadLabelView = null

        }catch (e : Throwable){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }
        // The parent's onDestroy runs only after both cleanup blocks.
        super.onDestroy()
    }

    override fun setupComponents() {
        super.setupComponents()
        try{

            // The config is stored for updateEditionName. Note that updateEditionName is called
            // only inside the readerSettings branch, so without readerSettings the name is not set
            // here.
            SdkManagerInstance.sdkManager?.configModel?.also {
                config = it
                it.appStyle?.readerSettings?.also { readerSettings->

                    updateEditionName()

                    readerSettings.styleSettings?.fonts?.also {
                        if(it.containsKey(TemplateConsts.TemplateFonts.FONT_DESCRIPTION)){
                            it.get(TemplateConsts.TemplateFonts.FONT_DESCRIPTION)?.also { font ->
                                val fontName = font.fontName

                                copyrightView?.also{ textView ->
                                    val colour = ColourUtils.parseColour(font.fontColor)

                                    if(colour != Color.TRANSPARENT) {
                                        textView.setTextColor(colour)
                                    }

                                    if(!fontName.isNullOrEmpty()){
                                        textView.typeface = SdkManagerInstance.sdkManager?.readerManager?.stylingManager?.getFont(fontName)
                                    }

                                    if(font.fontSize > 0){
                                        // The Float setter on a TextView takes scaled-pixel units,
                                        // so a textSize of 12 becomes 12sp.
                                        textView.textSize = font.fontSize.toFloat()
                                    }

                                }


                            }
                        }
                    }
                }

                it.app?.also { app ->
                    val copyright = app.copyrightText
                    if(copyright != null){
                        if(resources.getBoolean(R.bool.flag_showEditionLoadingCopyright) && !TextUtils.isEmpty(copyright)) {
                            copyrightView?.text = copyright
                        }
                    }
                }
            }

            // The date line is chosen in order. A named edition shows its name; otherwise a
            // non-empty dateString is formatted; otherwise a template edition's epochPubDate is
            // formatted. If none of these applies, the view is left untouched.
            if(publishedEdition?.isNamedEdition == true){
                editionDateView?.text = publishedEdition?.name
            }else{
                if(!publishedEdition?.dateString.isNullOrEmpty()){
                    editionDateView?.apply {
                        text = SdkManagerInstance.sdkManager?.formatDate(publishedEdition?.dateString)
                    }
                }else{
                    (readerEdition as? TemplateEdition)?.also { templateEdition ->
                        val epochDate = templateEdition.epochPubDate
                        editionDateView?.apply {
                            text = SdkManagerInstance.sdkManager?.formatEpochDate(epochDate)
                        }
                    }

                }
            }

            loadHeaderImage()

            // The watermark URL comes from the app config, and an empty or null URL skips loading.
            watermarkImage?.apply {

                val watermarkUrl = SdkManagerInstance.sdkManager?.configModel?.app?.watermarkUrl
                if (!watermarkUrl.isNullOrEmpty()) {
                    setTag(com.sollario.reader_sdk.R.id.tag_imageUrl, watermarkUrl)
                    ReaderManagerInstance.getInstance()?.imageManager?.loadImage(
                        this,
                        watermarkUrl
                    )
                }
            }

            // Listens for download progress of this edition
            editionListener = EditionLoadingListener(this)
            // Registration needs a guid; without one no listener is added, and onDestroy then has
            // nothing to remove.
            editionListener?.also {
                publishedEdition?.editionGuid?.also { guid->
                    SdkManagerInstance.sdkManager?.publishedEditionsManager?.downloadManager?.addListener(guid, it)
                }
            }

        }catch (e : Throwable){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }
    }


    /**
     * Runs the view lookups and colouring; the fields assigned here are the ones that
     * setupComponents and bindCollection later reach through safe calls.
     */
    override fun setupViews(view: View?) {
        super.setupViews(view)
        try{

            view?.also { root->

                ReaderManagerInstance.getInstance().stylingManager?.applyBackgroundColor(root, "reader_primary")

                watermarkImage = root.findViewById(R.id.published_loading_watermark)
                coverImage = root.findViewById(R.id.published_loading_coverImage)
                headerImage = root.findViewById(R.id.published_loading_headerImage)
                // Each text view asks the styling manager for "reader_text_primary", passing its
                // current colour as the default, so the layout colour is kept when no styled
                // colour exists.
                editionNameView = root.findViewById<AppCompatTextView?>(R.id.published_loading_editionName)?.apply {
                    setTextColor(ReaderManagerInstance.getInstance().stylingManager.getColor(
                        "reader_text_primary",
                        this.currentTextColor
                    ))
                }
                editionDateView = root.findViewById<AppCompatTextView?>(R.id.published_loading_editionDate)?.apply {
                    setTextColor(ReaderManagerInstance.getInstance().stylingManager.getColor("reader_text_primary", this.currentTextColor))
                }
                downloadLabelView = root.findViewById<AppCompatTextView?>(R.id.published_loading_downloadLabel)?.apply {
                    setTextColor(ReaderManagerInstance.getInstance().stylingManager.getColor("reader_text_primary", this.currentTextColor))
                }
                progressBar = root.findViewById(R.id.published_loading_progressBar)
                progressBar?.also {
                    // The default comes from the theme's progressColor, with an empty string
                    // treated as absent; if there is no usable value, 0x7FFFFFFF is used.
                    val defaultColour = SdkManagerInstance.sdkManager
                        ?.configModel?.app?.theme?.progressColor
                        ?.takeIf { s -> s.isNotEmpty() }
                        ?.let { s -> ColourUtils.parseColour(s) }
                        ?: 0x7FFFFFFF

                    val colour = ReaderManagerInstance.getInstance()
                        .stylingManager
                        .getColor("progress_bar", defaultColour)

                    // A colour of 0 skips styling. Only a LinearProgressIndicator gets its track
                    // and indicator coloured; a plain ProgressBar is left as laid out.
                    if (colour != 0 && it is LinearProgressIndicator) {
                        it.setTrackColor(
                            root.context.getColor(R.color.defaults_loadingScreens_track_color)
                        )
                        it.setIndicatorColor(colour)
                    }
                }

                copyrightView = root.findViewById(R.id.published_loading_copyright)


                (SdkManagerInstance.sdkManager)?.also {
                    // When the SDK manager exists but is not ready, postUpdate schedules a
                    // BookmarkRefresher; with no SDK manager nothing is posted.
                    if(!it.isActive){
                        postUpdate()
                    }
                }

            }


        }catch (e : Throwable){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }
    }

    /**
     * Only a ReaderEdition replaces readerEdition. A null or other PageCollection keeps the
     * previous value, though the redraw steps below still run.
     */
    fun bindCollection(
        collection: PageCollection?
    ) {
        try {
            if(collection is ReaderEdition){
                readerEdition = collection
            }

            // Each of the five views has d() called on it only if it implements ISkeletonDrawer;
            // other view types are passed over.
            if(coverImage is ISkeletonDrawer) {
                (coverImage as ISkeletonDrawer).d()
            }
            if(headerImage is ISkeletonDrawer) {
                (headerImage as ISkeletonDrawer).d()
            }
            if(editionNameView is ISkeletonDrawer) {
                (editionNameView as ISkeletonDrawer).d()
            }
            if(editionDateView is ISkeletonDrawer) {
                (editionDateView as ISkeletonDrawer).d()
            }
            if(downloadLabelView is ISkeletonDrawer) {
                (downloadLabelView as ISkeletonDrawer).d()
            }

            // The header and name are refreshed here because both read readerEdition, which may
            // have just been set.
            loadHeaderImage()

            updateEditionName()

            // The cover load has its own try, so an error there is printed without being reported
            // through ReaderManager.
            try {
                coverImage?.apply {
                    // templatePullout's thumbnail takes precedence over the published edition's
                    // image; a null or empty result skips loading.
                    val imageUrl = templatePullout?.thumbnail ?: publishedEdition?.image

                    if (!imageUrl.isNullOrEmpty()) {
                        setTag(com.sollario.reader_sdk.R.id.tag_imageUrl, imageUrl)
                        ReaderManagerInstance.getInstance()?.imageManager?.loadImage(this, imageUrl)
                    }
                }
            }catch (e : Throwable){
                e.printStackTrace()
            }

        }catch (e : Throwable){
            e.printStackTrace()
        }
    }

    /**
     * Posts a BookmarkRefresher for this fragment to run through downloadLabelView's post; if that
     * view is null, nothing is scheduled.
     */
    fun postUpdate(){
        try {
            downloadLabelView?.post(BookmarkRefresher(this, 8))
        }catch (e : Throwable){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }
    }

    /** The download's progress: finished of total on the progress bar. */
    fun showProgress(progress: Int, max: Int) {
        progressBar?.max = max
        progressBar?.progress = progress
    }
}
