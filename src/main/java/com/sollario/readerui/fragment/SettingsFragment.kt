/*
 * The settings screen: one row for each settings screen (download options, cache, automatic
 * deletion), each showing what is set now and opening that screen in PSContainerActivity.
 */
package com.sollario.readerui.fragment

import android.content.Intent
import com.sollario.reader_sdk.component.preferences.ReaderPreferences
import com.sollario.readerui.activity.PSContainerActivity
import com.sollario.readerui.fragment.settings.CacheSettingsFragment
import com.sollario.readerui.fragment.settings.SettingsListFragment
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

class SettingsFragment : SettingsListFragment() {

    /**
     * Built again after each tap and on each later resume through SettingsListFragment, so each
     * description reads the values stored at that moment.
     */
    override fun createRows(): List<Row> {
        val prefs = ReaderPreferences.getUserPrefs()
        // An unset key reads as false, which picks settings_download_anyNetwork.
        val wifiOnly = prefs.getBoolean(ReaderPreferences.KEY_DOWNLOAD_WIFI_ONLY, false)
        // 0, which is also what an unset key gives, shows the "never" string. Any other count
        // picks a plural form with the count as its argument; for example, 3 selects the form for
        // 3 and fills in 3.
        val days = prefs.getInt(ReaderPreferences.KEY_AUTO_DELETE_DAYS, 0)
        return listOf(
            screenRow(R.string.settings_downloadOptions, PSContainerActivity.FRAGMENT_DOWNLOAD_SETTINGS,
                getString(if (wifiOnly) R.string.settings_download_wifiOnly else R.string.settings_download_anyNetwork)),
            screenRow(R.string.settings_cache, PSContainerActivity.FRAGMENT_CACHE_OPTIONS,
                CacheSettingsFragment.formatSize(CacheSettingsFragment.cacheSize(requireContext()))),
            screenRow(R.string.settings_autoDelete, PSContainerActivity.FRAGMENT_AUTO_DELETE,
                if (days == 0) getString(R.string.settings_autoDelete_never)
                else resources.getQuantityString(R.plurals.settings_autoDelete_after, days, days))
        )
    }

    /**
     * opensScreen shows the arrow. The tap opens PSContainerActivity with the row's title as the
     * screen title and key naming the fragment to show there.
     */
    private fun screenRow(title: Int, key: String, description: String) =
        Row(getString(title), description, opensScreen = true) {
            startActivity(Intent(requireContext(), PSContainerActivity::class.java)
                .putExtra(PSContainerActivity.ARG_ACTIVITY_TITLE, getString(title))
                .putExtra(PSContainerActivity.ARG_FRAGMENT_TO_CONTAIN, key))
        }
}
