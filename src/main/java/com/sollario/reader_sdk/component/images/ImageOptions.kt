/*
 * How the image manager shows one image: the drawable (or resource, or image url) shown while it
 * loads, the one shown when there is no url (fallback) or the load fails (error), the scale type
 * of each state, and whether a copy already stored on the device is used before the network.
 */
package com.sollario.reader_sdk.component.images

import android.graphics.drawable.Drawable
import android.widget.ImageView

class ImageOptions {
    var placeholder: Drawable? = null
    var fallback: Drawable? = null
    var error: Drawable? = null
    var placeholderResource: Int = 0
    var fallbackResource: Int = 0
    var errorResource: Int = 0
    /** An image shown while the real one loads (when it arrives first). */
    var placeholderUrl: String? = null
    var placeholderScaleType: ImageView.ScaleType? = null
    var loadedScaleType: ImageView.ScaleType? = null
    var errorScaleType: ImageView.ScaleType? = null
    /** Use the copy stored on the device, however old, before asking the network. */
    var checkForDownloaded: Boolean = false
}
