/*
 * The style of a reader screen in the config: its fonts by role (TemplateFonts), its background
 * and primary colours, and the style of its toolbar.
 */
package com.sollario.configlib.model

import com.google.gson.annotations.SerializedName
import com.sollario.configlib.util.TemplateConsts

open class StyleSettings {
    var fonts: Map<TemplateConsts.TemplateFonts, Font>? = null
    var backgroundColour: String? = null
    @SerializedName("primaryColour")
    var mPrimaryColor: String? = null
    var toolbar: ToolbarStyle? = null

    class ToolbarStyle {
        var allCaps: Boolean = false
        var backgroundColour: String? = null
    }
}

/** The helper screens' style: a StyleSettings. */
class ExtendedStyleSettings : StyleSettings()
