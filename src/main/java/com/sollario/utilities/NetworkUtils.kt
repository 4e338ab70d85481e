/*
 * Whether the device has a connected network, and whether that network is Wi-Fi.
 */
package com.sollario.utilities

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo

/**
 * Silences the deprecation warnings for NetworkInfo, activeNetworkInfo and TYPE_WIFI below.
 */
@Suppress("DEPRECATION")
object NetworkUtils {
    /**
     * A null context, a missing connectivity service or no active network each give null.
     */
    private fun activeNetwork(context: Context?): NetworkInfo? =
        (context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)?.activeNetworkInfo

    /**
     * A null network counts as false, and so does one that exists but is not connected.
     */
    @JvmStatic
    fun isNetworkAvailable(context: Context?): Boolean = activeNetwork(context)?.isConnected == true

    /**
     * True only when the active network is connected and is Wi-Fi, so mobile data gives false.
     */
    @JvmStatic
    fun isWifiConnected(context: Context?): Boolean =
        activeNetwork(context)?.let { it.isConnected && it.type == ConnectivityManager.TYPE_WIFI } == true
}
