/*
 * Told whether a template page's image (an advert's) was shown: the page's content is then in, or
 * the page fails with the image's address as the failure's detail.
 */
package com.sollario.timessdk.ui.fragment.reader.content

import com.sollario.reader_sdk.component.images.ImageOptions
import com.sollario.reader_sdk.component.listener.Listeners
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.template.TemplateAdvertVariant

class LoadTemplateListener(
    val fragment: TemplatePageFragment,
    val options: ImageOptions?,
    val variant: TemplateAdvertVariant?
) : Listeners.SimpleResult {
    override fun onResult(success: Boolean) {
        if (success) {
            fragment.contentLoaded()
        } else {
            fragment.contentFailed(ContentException(ContentException.Reason.CONNECTION_ERROR, fragment.javaClass.simpleName)
                .apply { params = hashMapOf("arg_url" to variant?.contentUrl) })
        }
    }
}
