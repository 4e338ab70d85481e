/*
 * The device's screen: density, size in pixels, orientation, and whether it is a tablet.
 */
package com.sollario.utilities

import android.content.Context
import android.content.res.Configuration

object DeviceUtils {
    @JvmStatic
    fun getDensity(context: Context?): Float = context?.resources?.displayMetrics?.density ?: 1f

    /** Width and height of the screen in pixels; divide by the density for dp. */
    @JvmStatic
    fun getScreenSizeDp(context: Context?): FloatArray {
        val metrics = context?.resources?.displayMetrics ?: return floatArrayOf(0f, 0f)
        return floatArrayOf(metrics.widthPixels.toFloat(), metrics.heightPixels.toFloat())
    }

    @JvmStatic
    fun isLandscape(context: Context?): Boolean =
        context?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE

    /** A screen whose shorter side is 600 dp or more. */
    @JvmStatic
    fun isTablet(context: Context?): Boolean = (context?.resources?.configuration?.smallestScreenWidthDp ?: 0) >= 600
}
