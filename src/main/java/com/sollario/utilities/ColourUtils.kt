/*
 * Colour strings of the config ("#RRGGBB", "#AARRGGBB", "RRGGBB" or a colour name) to colour ints.
 */
package com.sollario.utilities

import android.graphics.Color

object ColourUtils {
    /** The colour, or 0 (transparent) for a missing or unreadable string. */
    @JvmStatic
    fun parseColour(colour: String?): Int {
        val text = colour?.trim().orEmpty()
        if (text.isEmpty()) return 0
        return runCatching { Color.parseColor(text) }
            .recoverCatching { Color.parseColor("#$text") }
            .getOrDefault(0)
    }
}
