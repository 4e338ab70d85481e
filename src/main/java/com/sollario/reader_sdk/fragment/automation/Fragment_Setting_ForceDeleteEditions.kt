/*
 * Automatic deletion of old editions: never, or after a number of days from the choices in
 * R.array.settings_autoDelete_days. The choice is stored in the user's reader preferences, where
 * the edition cleanup reads it.
 */
package com.sollario.reader_sdk.fragment.automation

import com.sollario.reader_sdk.component.preferences.ReaderPreferences
import com.sollario.readerui.fragment.settings.SettingsListFragment
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

class Fragment_Setting_ForceDeleteEditions : SettingsListFragment() {

    override fun createRows(): List<Row> {
        val prefs = ReaderPreferences.getUserPrefs()
        val selected = prefs.getInt(ReaderPreferences.KEY_AUTO_DELETE_DAYS, 0)
        return resources.getIntArray(R.array.settings_autoDelete_days).map { days ->
            val title = if (days == 0) getString(R.string.settings_autoDelete_never)
            else resources.getQuantityString(R.plurals.settings_autoDelete_after, days, days)
            Row(title, checked = days == selected) {
                prefs.edit().putInt(ReaderPreferences.KEY_AUTO_DELETE_DAYS, days).apply()
            }
        }
    }
}
