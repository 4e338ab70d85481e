/*
 * Names the config uses for template styles: the roles a font plays (TemplateFonts).
 */
package com.sollario.configlib.util

import com.google.gson.annotations.SerializedName

class TemplateConsts {
    enum class TemplateFonts {
        @SerializedName("title") FONT_TITLE,
        @SerializedName("subtitle") FONT_SUBTITLE,
        @SerializedName("headline") FONT_HEADLINE,
        @SerializedName("subheadline") FONT_SUBHEADLINE,
        @SerializedName("description") FONT_DESCRIPTION
    }
}
