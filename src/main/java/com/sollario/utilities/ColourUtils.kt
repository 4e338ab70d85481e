/*
 * Colour strings of the config ("#RRGGBB", "#AARRGGBB", "RRGGBB", a colour name, or the sections'
 * "r, g, b" and "rgb(r, g, b)") to colour ints.
 */
package com.sollario.utilities

import android.graphics.Color

object ColourUtils {
    /** The colour, or 0 (transparent) for a missing or unreadable string. */
    @JvmStatic
    fun parseColour(colour: String?): Int {
        val text = colour?.trim().orEmpty()
        if (text.isEmpty()) return 0
        val rgb = text.removePrefix("rgb(").removeSuffix(")").split(',').map { it.trim().toIntOrNull() }
        if (rgb.size == 3 && rgb.all { it != null }) return Color.rgb(rgb[0]!!, rgb[1]!!, rgb[2]!!)
        return runCatching { Color.parseColor(text) }
            .recoverCatching { Color.parseColor("#$text") }
            .getOrDefault(0)
    }
}
