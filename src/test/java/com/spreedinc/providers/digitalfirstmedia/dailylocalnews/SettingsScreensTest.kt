/*
 * PSContainerActivity shows the settings screen its extras name, and each settings screen stores
 * its changes where the rest of the app reads them.
 */
package com.spreedinc.providers.digitalfirstmedia.dailylocalnews

import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.sollario.reader_sdk.component.preferences.ReaderPreferences
import com.sollario.reader_sdk.fragment.automation.Fragment_Setting_ForceDeleteEditions
import com.sollario.readerui.activity.PSContainerActivity
import com.sollario.readerui.fragment.SettingsFragment
import com.sollario.readerui.fragment.settings.CacheSettingsFragment
import com.sollario.readerui.fragment.settings.DownloadSettingsFragment
import com.sollario.readerui.fragment.settings.SettingsListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {

    /**
     * Runs before every test, ahead of any screen it builds, since the screens and the
     * ReaderPreferences checks below go through the reader.
     */
    @Before
    fun freshReader() {
        startReader()
    }

    /**
     * Builds the container activity for one screen. The title extra is always set, but the
     * fragment key is added only when non-null, so a test can open the activity with no screen
     * named. setup() runs create, start and resume, then awaitReader() lets pending work finish.
     */
    private fun start(key: String?, title: String = "Settings"): PSContainerActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), PSContainerActivity::class.java)
            .putExtra(PSContainerActivity.ARG_ACTIVITY_TITLE, title)
        if (key != null) intent.putExtra(PSContainerActivity.ARG_FRAGMENT_TO_CONTAIN, key)
        val activity = Robolectric.buildActivity(PSContainerActivity::class.java, intent).setup().get()
        awaitReader()
        return activity
    }

    /**
     * Works only where the shown fragment is a settings list; any other fragment fails the cast
     * with a ClassCastException.
     */
    private fun PSContainerActivity.screen() = currentFragment as SettingsListFragment

    /** Taps row [index] of the screen's list, as a user would. */
    private fun SettingsListFragment.tap(index: Int) {
        // Measuring and laying the list out at 480 by 800 gives its rows view holders.
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, and the !!
        // turns that into a failure.
        val list = mRootView.findViewById<RecyclerView>(R.id.ps_settings_list)
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        list.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        // Runs the main-thread work the click posted, so the caller's assertions see the stored
        // preference and the refreshed rows.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun eachKeyShowsItsScreenUnderTheTitledToolbar() {
        val screens = mapOf(
            "settings" to SettingsFragment::class.java,
            "downloadOptions" to DownloadSettingsFragment::class.java,
            "cacheOptions" to CacheSettingsFragment::class.java,
            "autoDelete" to Fragment_Setting_ForceDeleteEditions::class.java
        )
        for ((key, cls) in screens) {
            val activity = start(key, "Title $key")
            assertEquals("Title $key", activity.supportActionBar!!.title)
            assertNotNull(activity.findViewById<View>(R.id.ps_container_fragmentTarget))
            assertEquals(cls, activity.supportFragmentManager.findFragmentById(R.id.ps_container_fragmentTarget)!!.javaClass)
        }
        // Without a fragment key the container stays empty, while the toolbar still carries the
        // default title "Settings".
        val bare = start(null)
        assertNull(bare.supportFragmentManager.findFragmentById(R.id.ps_container_fragmentTarget))
        assertEquals("Settings", bare.supportActionBar!!.title)
    }

    @Test
    fun backIconIsTinted() {
        val activity = start("settings")
        // Walks the view tree breadth first. Each step maps one level of views to all their
        // children, and ifEmpty turns an empty level into null to end the sequence; the first
        // Toolbar met is taken.
        val toolbar = generateSequence(listOf(activity.window.decorView)) { views ->
            views.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map { g.getChildAt(it) } } ?: emptyList() }
                .ifEmpty { null }
        }.flatten().filterIsInstance<Toolbar>().first()
        // PorterDuffColorFilter compares by colour and mode, so this matches only a back-button
        // tint in SRC_ATOP mode.
        val tint = PorterDuffColorFilter(activity.getColor(R.color.ps_defaults_backButton), PorterDuff.Mode.SRC_ATOP)
        assertEquals(tint, toolbar.navigationIcon!!.colorFilter)
    }

    @Test
    fun settingsListOpensTheOtherScreens() {
        val activity = start("settings")
        // Rows 0, 1 and 2 of the settings list must open these keys in this order.
        val keys = listOf("downloadOptions", "cacheOptions", "autoDelete")
        for ((index, key) in keys.withIndex()) {
            activity.screen().tap(index)
            // nextStartedActivity removes the intent it returns, so each pass sees only the one
            // its own tap started.
            val next = shadowOf(activity).nextStartedActivity
            assertEquals(PSContainerActivity::class.java.name, next.component!!.className)
            assertEquals(key, next.getStringExtra(PSContainerActivity.ARG_FRAGMENT_TO_CONTAIN))
            assertEquals(activity.screen().rows[index].title, next.getStringExtra(PSContainerActivity.ARG_ACTIVITY_TITLE))
        }
    }

    @Test
    fun downloadOptionsAreStoredAndReadBack() {
        val screen = start("downloadOptions").screen()
        assertEquals(false, screen.rows[0].checked)
        screen.tap(0)
        assertTrue(ReaderPreferences.getUserPrefs().getBoolean(ReaderPreferences.KEY_DOWNLOAD_WIFI_ONLY, false))
        assertEquals(true, screen.rows[0].checked)
        screen.tap(1)
        assertTrue(ReaderPreferences.getUserPrefs().getBoolean(ReaderPreferences.KEY_DOWNLOAD_WHILE_READING, false))
        screen.tap(0)
        // The default here is true, so this passes only if the second tap stored false rather than
        // removing the key.
        assertFalse(ReaderPreferences.getUserPrefs().getBoolean(ReaderPreferences.KEY_DOWNLOAD_WIFI_ONLY, true))

        // A new settings list reads the stored value back: Wi-Fi only is off, so its first row
        // describes downloads on any network.
        val settings = start("settings").screen()
        assertEquals("Download on any network", settings.rows[0].description)
    }

    @Test
    fun clearingTheCacheEmptiesTheCacheFolder() {
        val app = RuntimeEnvironment.getApplication()
        // A 4096-byte file in a subfolder of the cache, and a file in filesDir that clearing the
        // cache must leave alone.
        File(app.cacheDir, "images/page1.jpg").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(4096))
        val kept = File(app.filesDir, "edition.bin").apply { writeBytes(ByteArray(10)) }
        val screen = start("cacheOptions").screen()
        assertTrue(screen.rows[0].value != "0 B")
        screen.tap(0)
        // listFiles() lists entries of any kind, so an empty array means the images subfolder went
        // too.
        assertTrue(app.cacheDir.listFiles()!!.isEmpty())
        assertTrue(kept.exists())
        assertEquals("0 B", screen.rows[0].value)
    }

    @Test
    fun automaticDeletionStoresTheChosenDays() {
        val screen = start("autoDelete").screen()
        // Four choices, with the first checked while no day count is stored.
        assertEquals(listOf(true, false, false, false), screen.rows.map { it.checked })
        screen.tap(1)
        // Row 1 stands for 7 days; the default of 0 keeps this from passing unless the value was
        // written.
        assertEquals(7, ReaderPreferences.getUserPrefs().getInt(ReaderPreferences.KEY_AUTO_DELETE_DAYS, 0))
        assertEquals(listOf(false, true, false, false), screen.rows.map { it.checked })
        assertEquals("Delete editions after 7 days", start("settings").screen().rows[2].description)
    }
}
