/*
 * Download options: download editions only over Wi-Fi, and download an edition's pages while it
 * is read. Each switch is stored in the user's reader preferences.
 */
package com.sollario.readerui.fragment.settings

import com.sollario.reader_sdk.component.preferences.ReaderPreferences
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

class DownloadSettingsFragment : SettingsListFragment() {

    override fun createRows(): List<Row> = listOf(
        switchRow(R.string.settings_download_wifiOnly, R.string.settings_download_wifiOnly_desc,
            ReaderPreferences.KEY_DOWNLOAD_WIFI_ONLY),
        switchRow(R.string.settings_download_whileReading, R.string.settings_download_whileReading_desc,
            ReaderPreferences.KEY_DOWNLOAD_WHILE_READING)
    )

    private fun switchRow(title: Int, description: Int, key: String): Row {
        val prefs = ReaderPreferences.getUserPrefs()
        val checked = prefs.getBoolean(key, false)
        return Row(getString(title), getString(description), checked = checked) {
            prefs.edit().putBoolean(key, !checked).apply()
        }
    }
}
