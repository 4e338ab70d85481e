/*
 * One image of an article's media gallery: the zoomable picture (the large image, or the small
 * one when there is no large one), with the details hidden as an image has no title of its own.
 */
package com.sollario.timessdk.ui.fragment.reader.popover

import android.os.Bundle
import android.view.View
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.`object`.content.template.TemplateImage

open class FragmentImage : FragmentImageAbstract<TemplateImage>() {

    override fun setupArguments(args: Bundle?) {
        super.setupArguments(args)
        (args?.getSerializable("arg_content") as? TemplateImage)?.let { content = it }
    }

    override fun loadContent() {
        val image = content ?: return
        detailsView?.visibility = View.GONE
        val url = image.image ?: image.imageSmall
        imageView?.setTag(com.sollario.reader_sdk.R.id.tag_imageUrl, url)
        ReaderManagerInstance.getInstance().imageManager.loadImage(imageView, url, imageOptions, ImageLoadCallback())
    }
}
