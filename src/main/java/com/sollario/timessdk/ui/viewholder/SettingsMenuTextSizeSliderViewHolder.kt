/*
 * Builds a settings-menu row holding a text-size slider and an icon, on top of the shared button
 * row behaviour. init finds the icon and the TemplateFontAdjusterView, shows the adjuster and
 * paints its container. refreshViews applies the styling manager's "reader_primary" background
 * again and tints the seek bar thumb, and bindDataToViewHolder loads the row icon from the config
 * item. reset hands cleanup to the adjuster. Each step reports failures through
 * ReaderManager.reportError instead of throwing.
 */
package com.sollario.timessdk.ui.viewholder

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.text.TextUtils
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.res.ResourcesCompat

import com.sollario.reader_sdk.R
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.images.ImageOptions
import com.sollario.reader_sdk.component.`object`.config.IConfigItem
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.timessdk.ui.widget.TemplateFontAdjusterView
import com.sollario.utilities.ColourUtils

class SettingsMenuTextSizeSliderViewHolder(view: View, listener: View.OnClickListener) : SettingsMenuButtonViewHolder(view, listener) {

    var fontAdjusterView: TemplateFontAdjusterView? = null
    var menuIconView: AppCompatImageView? = null

    /**
     * Created once in init and given to every icon load, so all binds share the same options.
     */
    var imageOptions: ImageOptions? = null

    override fun reset() {
        // Only the adjuster is cleaned up, and the field still points at the destroyed view
        // afterwards.
        fontAdjusterView?.onDestroy()
    }

    override fun init(view: View?) {
        super.init(view)
        try {
            imageOptions = ImageOptions()
            menuIconView = view?.findViewById(com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R.id.menu_icon_iv)
            fontAdjusterView = view?.findViewById(com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R.id.settings_fontAdjustView)
            fontAdjusterView?.showView()

            // Searched inside the adjuster's own hierarchy rather than the whole row; if it is not
            // found the result is null and the background calls below do nothing.
            val fontAdjusterContainer = fontAdjusterView?.findViewById<View>(com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R.id.fontadjuster_container)

            // Drops the layout's background drawable before a plain colour is set in its place.
            fontAdjusterContainer?.background = null
            // Falls back to white when the view has no resources
            val backgroundColor = view?.resources?.let {
                ResourcesCompat.getColor(it, com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R.color.defaults_settings_background_color, null)
            } ?: Color.WHITE
            // The resource colour is the styling manager's fallback, and it is used directly when
            // the SDK instance, reader manager or styling manager is missing.
            val styledBackgroundColor = SdkManagerInstance.sdkManager?.readerManager?.stylingManager?.getColor("reader_primary", backgroundColor) ?: backgroundColor
            fontAdjusterContainer?.setBackgroundColor(styledBackgroundColor)

        } catch (e: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }
    }

    override fun refreshViews() {
        super.refreshViews()
        try {
            val container = fontAdjusterView?.findViewById<View>(com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R.id.fontadjuster_container)
            val progressContainer = fontAdjusterView?.findViewById<View>(com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R.id.fontadjuster_progressContainer)
            // The seek bar is searched under the container, so a null container also leaves the
            // thumb untinted.
            val seekBar = container?.findViewById<AppCompatSeekBar>(com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R.id.fontadjuster_seekBar)
            // With no styling manager reachable, the whole refresh is skipped, thumb tint
            // included.
            SdkManagerInstance.sdkManager?.readerManager?.stylingManager?.let{ stylingManager ->
                stylingManager.applyBackgroundColor(container, "reader_primary")
                stylingManager.applyBackgroundColor(progressContainer, "reader_primary")


                val secondaryColor = SdkManagerInstance.sdkManager?.configModel?.app?.theme?.secondaryColour
                // Tint the slider thumb with the styled text colour, or the raw theme colour otherwise
                if (!TextUtils.isEmpty(secondaryColor)){
                    val secondaryColorInt = ColourUtils.parseColour(secondaryColor)
                    val textColor = stylingManager.getColor("reader_text_primary", secondaryColorInt)

                    // mutate gives this thumb its own drawable state, so the filter does not
                    // spread to other seek bars sharing the drawable; SRC_ATOP keeps the thumb's
                    // shape and replaces its colour.
                    seekBar?.thumb?.mutate()?.setColorFilter(PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_ATOP))
                }else{
                    seekBar?.thumb?.mutate()?.setColorFilter(
                        PorterDuffColorFilter(
                            ColourUtils.parseColour(secondaryColor),
                            PorterDuff.Mode.SRC_ATOP
                        )
                    )
                }
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }
    }


    override fun bindDataToViewHolder(dataSet: Any?, metaPosition: Int) {
        super.bindDataToViewHolder(dataSet, metaPosition)

        try {
            if (dataSet is IConfigItem) {
                menuIconView?.let{ menuIconView ->
                    menuIconView.setTag(R.id.tag_imageUrl, dataSet.currentConfigItemState?.url)

                    SdkManagerInstance.sdkManager?.readerManager?.stylingManager?.applyImageTint(menuIconView, "reader_text_primary")

                    if (!TextUtils.isEmpty(dataSet.currentConfigItemState?.url)){
                        ReaderManagerInstance.getInstance().imageManager.loadImage(menuIconView, dataSet.currentConfigItemState?.url, imageOptions)
                    }else{
                        // Resource id 0 clears the icon, so a reused holder does not keep the
                        // image of an earlier item.
                        menuIconView.setImageResource(0)
                    }
                }
            }
        } catch (e: Exception) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }
    }
}
