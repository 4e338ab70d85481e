/*
 * A screen's settings in the reader config: grid columns (0 leaves them to the layout's
 * resources), whether the bars lie over the content, and the page browser's placeholder image.
 */
package com.sollario.reader_sdk.component.`object`.config

open class PSConfigGenericViewSettings {
    @JvmField
    var columns: Int = 0
    var navbarOverlayMode: Boolean = false
    var placeholderImage: String? = null
}
