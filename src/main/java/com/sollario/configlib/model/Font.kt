/*
 * A font of the config's styles: the typeface name (resolved by the styling manager), its colour
 * ("#RRGGBB") and its size in sp (0 when the config gives none).
 */
package com.sollario.configlib.model

import java.io.Serializable

class Font : Serializable {
    var fontName: String? = null
    var fontColor: String? = null
    var fontSize: Float = 0f
}
