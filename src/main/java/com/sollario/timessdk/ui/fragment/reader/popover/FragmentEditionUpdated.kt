/*
 * Shows a popover for one published edition, with its name, date and cover thumbnail, and two
 * buttons that both end the popover through the listener. setupArguments takes the edition id from
 * the arguments. setupViews finds the views and applies the headline font and theme colour.
 * setupComponents looks the edition up and fills those views. The view fields start null and only
 * setupViews sets them, so setupComponents fills only what setupViews has found, and every access
 * is null-safe. Any Throwable in these steps is reported through ReaderManager.reportError and
 * swallowed, so a failure leaves a partly filled popover instead of a crash.
 */
package com.sollario.timessdk.ui.fragment.reader.popover

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.sollario.configlib.util.TemplateConsts
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.fragment.BaseFragment
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.timessdk.data.model.PublishedEdition
import com.sollario.timessdk.sdk.published.PublishedEditionsManager
import com.sollario.utilities.ColourUtils

open class FragmentEditionUpdated : BaseFragment() {

    open var title: AppCompatTextView? = null
    open var editionTitle: AppCompatTextView? = null
    open var editionDate: AppCompatTextView? = null
    open var downloadButton: AppCompatButton? = null
    open var continueButton: AppCompatButton? = null
    open var thumbnail: AppCompatImageView? = null

    /**
     * Receives closeDialog from both buttons; while it is null, the buttons do nothing.
     */
    open var listener: IEditionUpdatedListener? = null
    /** The reader activity's callback, told with the edition id to update to. */
    open var delegate: DismissDelegate? = null

    interface DismissDelegate {
        fun onDismissed(originalCaller: Any?)
    }

    /** The reader-with-toolbar's listener: onClick opens the update, onDismiss closes. */
    interface Listener : IEditionUpdatedListener {
        fun onDismiss()
        fun onClick()
        override fun closeDialog() = onDismiss()
    }
    /**
     * Not read from the arguments, so the host must set it before setupComponents runs. When true,
     * the title and both button labels switch to the update wording; otherwise the layout's own
     * texts stay.
     */
    open var updated: Boolean = false
    /**
     * Filled from the arguments; when it is absent, the lookup below is given an empty string
     * instead.
     */
    open var editionId: String? = null
    open var showMajorUpdatesText: Boolean
        get() = updated
        set(value) { updated = value }

    final override fun getLayout(): Int {
        return com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R.layout.fragment_reader_editionupdated
    }

    final override fun setupArguments(args: Bundle?) {
        super.setupArguments(args)
        try {
            if (args != null && args.containsKey("arg_edition_id")) {
                // The safe cast leaves editionId null when the argument holds a value that is not
                // a String.
                editionId = args.get("arg_edition_id") as? String
            }
        } catch (t : Throwable){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
        }
    }

    final override fun setupComponents() {
        super.setupComponents()
        try {
            val sdkManager = SdkManagerInstance.sdkManager
            // Nothing is filled until the SDK reports ready, so a missing or not-ready SDK leaves
            // the views as inflated.
            if (sdkManager != null && sdkManager.isActive) {
                val manager: PublishedEditionsManager? = sdkManager?.publishedEditionsManager
                // Searches the model returned by findEditionsModel for the edition with the
                // matching guid; with no match, all filling is skipped and the buttons get no
                // click handlers.
                val edition: PublishedEdition? = manager?.findEditionByGuid(editionId ?: "", manager.findEditionsModel())
                if (edition != null) {

                    // Three cases: true shows the edition's own name, false shows the default
                    // edition name string, and null (the setting is missing anywhere along the
                    // chain) leaves editionTitle untouched.
                    var useEditionName = SdkManagerInstance.sdkManager?.configModel?.appStyle?.readerSettings?.useEditionName
                    if (useEditionName != null) {
                        if (useEditionName) {
                            editionTitle?.setText(edition.name)
                        } else {
                            editionTitle?.setText(getString(com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R.string.loading_screen_default_edition_name))
                        }
                    }

                    editionDate?.setText(SdkManagerInstance.sdkManager?.formatDate(edition.date))
                    if (updated) {
                        title?.setText(getString(com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R.string.editionUpdated_title_update))
                        downloadButton?.setText(getString(com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R.string.editionUpdated_downloadButton_update))
                        continueButton?.setText(getString(com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R.string.editionUpdated_continueButton_update))
                    }
                    // The download button opens the newer edition; continue only closes.
                    downloadButton?.setOnClickListener {
                        updateEdition()
                    }
                    continueButton?.setOnClickListener {
                        closeDialog()
                    }
                    // The thumbnail is loaded only when the edition has an image URL and the view
                    // was found.
                    if (!TextUtils.isEmpty(edition.image) && thumbnail != null) {
                        // The URL is stored on the view under tag_imageUrl before the image
                        // manager is asked to load it into that view.
                        thumbnail?.setTag(com.sollario.reader_sdk.R.id.tag_imageUrl, edition.image)
                        ReaderManagerInstance.getInstance()?.getImageManager()
                            ?.loadImage(thumbnail, edition.image)
                    }
                }
            }
        } catch (t: Throwable){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
        }
    }

    final override fun setupViews(root: View?) {
        super.setupViews(root)
        try {
            if (root != null) {
                var settings = SdkManagerInstance.sdkManager?.configModel?.appStyle?.readerSettings?.styleSettings;
                var stylingManager = SdkManagerInstance.sdkManager?.readerManager?.getStylingManager();
                // The headline font from the style settings is used only for editionTitle, in
                // bold; a missing font name or font leaves the layout's typeface.
                var fontName = settings?.fonts?.get(TemplateConsts.TemplateFonts.FONT_HEADLINE)?.fontName
                var font: Typeface? = stylingManager?.getFont(fontName);

                var colour = SdkManagerInstance.sdkManager?.configModel?.app?.theme?.primaryColour;
                // A result of 0 is treated as no theme colour, and the tint below is then skipped.
                var intColour = ColourUtils.parseColour(colour);

                title = root.findViewById(com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R.id.editionUpdated_title)

                editionTitle =
                    root.findViewById(com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R.id.editionUpdated_editionTitle)
                if (font != null) {
                    editionTitle?.setTypeface(font, Typeface.BOLD)
                }

                editionDate =
                    root.findViewById(com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R.id.editionUpdated_editionDate)
                downloadButton =
                    root.findViewById(com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R.id.editionUpdated_downloadButton)

                if (intColour != 0) {
                    val shapeDrawable: Drawable? = downloadButton?.background
                    // SRC_ATOP draws the colour only where the existing background is opaque, so
                    // the button keeps its shape and transparency while taking the theme colour.
                    shapeDrawable?.setColorFilter(PorterDuffColorFilter(intColour, PorterDuff.Mode.SRC_ATOP))
                }

                continueButton =
                    root.findViewById(com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R.id.editionUpdated_continueButton)

                thumbnail =
                    root.findViewById(com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R.id.editionUpdated_thumbnail)
            }
        } catch (t: Throwable){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
        }
    }

    /** Closes the popover and opens the newer edition through the host. */
    fun updateEdition() {
        (listener as? Listener)?.run { onDismiss(); onClick() }
        delegate?.onDismissed(editionId)
    }

    /**
     * Forwards to the listener's closeDialog; with no listener set, the host's back press closes
     * the popover.
     */
    fun closeDialog() {
        try {
            if(listener != null) {
                listener?.closeDialog()
            } else {
                // The host's back press removes the popover with its touch blocker.
                requireActivity().onBackPressed()
            }
        } catch (t: Throwable){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
        }
    }
}
