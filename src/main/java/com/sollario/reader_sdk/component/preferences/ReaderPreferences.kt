/*
 * The reader's two preference stores: the user's settings (download options, automatic deletion,
 * tutorial shown, ...) and the SDK's internal state (last selected tabs, ...).
 */
package com.sollario.reader_sdk.component.preferences

import android.content.Context
import android.content.SharedPreferences
import com.sollario.reader_sdk.ReaderManagerInstance

object ReaderPreferences {
    const val USER_PREFS = "reader_user_prefs"
    const val INTERNAL_PREFS = "reader_internal_prefs"

    /** Download editions only over Wi-Fi. */
    const val KEY_DOWNLOAD_WIFI_ONLY = "downloadWifiOnly"
    /** Download an edition's pages while it is being read. */
    const val KEY_DOWNLOAD_WHILE_READING = "downloadWhileReading"
    /** Days after which downloaded editions are deleted; 0 keeps them. */
    const val KEY_AUTO_DELETE_DAYS = "autoDeleteDays"

    @JvmStatic
    fun getUserPrefs(): SharedPreferences = prefs(USER_PREFS)

    @JvmStatic
    fun getInternalPrefs(): SharedPreferences = prefs(INTERNAL_PREFS)

    private fun prefs(name: String): SharedPreferences =
        ReaderManagerInstance.getInstance().applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)
}
