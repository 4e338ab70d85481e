/*
 * Shows the first advert for the device's current orientation as a full template page image.
 * setupViews must run before loadTemplate so that imageView is bound. loadTemplate then picks the
 * advert variant, builds its image address from the "s3" remote config, tags the view and hands
 * loading to the shared image manager with a LoadTemplateListener. The details view is always
 * hidden, and taps on the image go to a PositionClickListener.
 */
package com.sollario.timessdk.ui.fragment.reader.content

import listeners.PositionClickListener
import android.content.res.Configuration
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import com.sollario.reader_sdk.R
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.images.ImageOptions
import com.sollario.reader_sdk.component.`object`.content.ContentException

open class TemplateAdvertImage : TemplatePageFragment() {

    var imageView : ImageView? = null
    var imageDetailsView : View? = null

    companion object {
        const val defaultIndex = 0
    }

    override fun loadTemplate() {
        imageView?.apply {

            // Any orientation other than portrait, including an unknown or missing configuration,
            // maps to the "landscape" key.
            val orientation = this@TemplateAdvertImage.context?.resources?.configuration.run {
                when(this?.orientation) {
                    Configuration.ORIENTATION_PORTRAIT -> "portrait"
                    else -> "landscape"
                }
            }

            //Grab the first advert for the current orientation
            page?.adverts?.get(defaultIndex)?.orientation?.get(orientation)?.apply {
                // An advert variant with no content URL is skipped, which leaves the image view
                // untouched.
                if(TextUtils.isEmpty(contentUrl)) {
                    return@apply
                }

                var imageUrl = ""
                remoteConfigs?.get("s3")?.apply {
                    imageUrl = "https://${this.maskedDomain}/${this.key}"
                }
                val imageOptions = ImageOptions()

                imageOptions.placeholder = ReaderManagerInstance.getInstance().imageManager.placeholderDrawable

                // The tags keep the requested address and the advert's url on the view itself.
                imageView?.setTag(R.id.tag_imageUrl, imageUrl)
                imageView?.setTag(R.id.tag_metaItem, url)
                ReaderManagerInstance.getInstance().imageManager.loadImage(imageView, imageUrl, imageOptions, LoadTemplateListener(this@TemplateAdvertImage, imageOptions, this@apply))
            }
        }
    }

    override fun getLayout(): Int {
        return com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R.layout.fragment_image
    }

    override fun setupComponents() {
        super.setupComponents()
        try {
            imageView?.setOnClickListener(PositionClickListener(this@TemplateAdvertImage))
        } catch (e: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }
    }

    override fun setupViews(view: View?) {
        super.setupViews(view)
        try {
            imageView = view?.findViewById(com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R.id.layout_imageview)
            imageDetailsView = view?.findViewById(com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R.id.image_details)
            // The details panel is hidden for adverts.
            imageDetailsView?.visibility = View.GONE
        } catch (e: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }
    }

}
