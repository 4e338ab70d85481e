/*
 * The template reader's settings drawer, built from the app's remote config (served by the
 * content server stand-in) and opened as the reader's settings button does: its item groups as
 * tabs, a switch row that sends its setting at once or asks to restart first, the text-size slider,
 * an edit row, a sub-menu and back to the root (its title, no page left open), deleting all data.
 */
package com.spreedinc.providers.digitalfirstmedia.dailylocalnews

import android.content.Intent
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.sollario.configlib.model.ToolbarItem
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.action.IActionListener
import com.sollario.reader_sdk.component.content.PSContentManager
import com.sollario.reader_sdk.component.navigation.PSNavigationBarItemView
import com.sollario.reader_sdk.component.preferences.ReaderPreferences
import com.sollario.timessdk.sdk.SdkManager
import com.sollario.reader_sdk.fragment.reader.PSReader
import com.sollario.timessdk.ui.activity.TemplateReaderActivity
import com.sollario.timessdk.ui.viewholder.SettingsMenuToggleViewHolder
import com.sollario.timessdk.ui.widget.TemplateNavigationBar
import com.sollario.timessdk.ui.widget.TemplatesMenuDrawer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsDrawerTest {
    private lateinit var sdk: SdkManager
    private lateinit var activity: TemplateReaderActivity
    /**
     * Every action the manager delivers from setUp on, in delivery order; tests read sent.last().
     */
    private val sent = mutableListOf<Action>()

    @Before
    fun setUp() {
        stubs.ContentServer.start()
        sdk = startSdk()
        sdk.readerManager.actionManager.addObserver(IActionListener { sent.add(it!!); false })
    }

    /**
     * Five rounds of 100 ms advance the main looper's clock by 500 ms in all, running the posted
     * and delayed tasks that are due by then.
     */
    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    /** The settings drawer of the template reader, opened as its toolbar's settings button does. */
    private fun openDrawer(): TemplatesMenuDrawer {
        val intent = Intent(RuntimeEnvironment.getApplication(), TemplateReaderActivity::class.java)
            .putExtra(PSReader.ARG_EDITION_GUID, "e-daily-20261014")
        activity = Robolectric.buildActivity(TemplateReaderActivity::class.java, intent).setup().get()
        // Waits for the reader's current page before the drawer is opened.
        await { activity.reader?.currentPage != null }
        // Sends OPEN_CUSTOM_VIEW with the custom view Settings, through the constructor that takes
        // one parameter pair.
        sdk.readerManager.actionManager.notify(Action(Action.ActionName.OPEN_CUSTOM_VIEW, "test", Action.ActionParam.CUSTOM_VIEW, "Settings"))
        idle()
        val drawer = activity.findViewById<TemplatesMenuDrawer>(R.id.menuDrawer)
        // The drawer already counts as open before the non-animated reopen below.
        assertTrue(drawer.isDrawerOpen())
        // Robolectric runs no slide animation: the drawer is put where the slide ends.
        drawer.openDrawer(Gravity.END, false)
        idle()
        return drawer
    }

    /**
     * Walks depth-first over the descendants, a parent before its children; the receiver itself is
     * not checked.
     */
    private fun <T : View> ViewGroup.all(type: Class<T>): List<T> = (0 until childCount).flatMap {
        val child = getChildAt(it)
        (if (type.isInstance(child)) listOf(type.cast(child)!!) else emptyList()) + ((child as? ViewGroup)?.all(type) ?: emptyList())
    }

    /** The views of a type in the settings pages shown now (the root's tabs, or the sub-menus). */
    private fun <T : View> shown(drawer: TemplatesMenuDrawer, type: Class<T>): List<T> =
        (drawer.findViewById<ViewFlipper>(R.id.drawer_viewFlipper).currentView as ViewGroup).all(type)

    /** The row showing the text. */
    private fun row(drawer: TemplatesMenuDrawer, text: String): View = shown(drawer, RecyclerView::class.java)
        .flatMap { list -> (0 until list.childCount).map { list.getChildAt(it) } }
        .first { (it as ViewGroup).all(TextView::class.java).any { tv -> tv.text.toString() == text } }

    @Test
    fun itemGroupsAreTabsAndSwitchesSendOrAskToRestart() {
        val drawer = openDrawer()
        val tabs = drawer.findViewById<TabLayout>(R.id.drawer_itemGroups)
        // The config's two item groups become these tabs.
        assertEquals(listOf("Reading", "Account"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        // A plain switch sends its value, true, at once and stores the matching user preference.
        row(drawer, "Download while reading").findViewById<SwitchCompat>(R.id.menu_switch).performClick()
        assertEquals(true, sent.last().getParam(Action.ActionParam.VALUE))
        assertTrue(ReaderPreferences.getUserPrefs().getBoolean(ReaderPreferences.KEY_DOWNLOAD_WHILE_READING, false))

        val sentBefore = sent.size
        val night = row(drawer, "Night reading").findViewById<SwitchCompat>(R.id.menu_switch)
        night.performClick()
        // Tapping Night reading sends nothing yet; it asks to restart first.
        assertEquals(sentBefore, sent.size)
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        // Back does not dismiss the question; only an answer closes it.
        ask.onBackPressed()
        assertTrue(ask.isShowing)
        // Agreeing sends UPDATE_SETTING with flag nightReading and leaves the switch checked.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Action.ActionName.UPDATE_SETTING, sent.last().name)
        assertEquals("nightReading", sent.last().getParam(Action.ActionParam.FLAG))
        assertTrue(night.isChecked)

        // A row that showed an item without a switch shows the switch of a setting again.
        val nightRow = row(drawer, "Night reading")
        // The row's view holder is bound to an empty ToolbarItem and then to its own item again;
        // the switch must be visible after the second bind.
        val holder = (nightRow.parent as RecyclerView).getChildViewHolder(nightRow) as SettingsMenuToggleViewHolder
        val item = holder.toolbarItem
        holder.bindDataToViewHolder(ToolbarItem(), 0)
        holder.bindDataToViewHolder(item, 0)
        assertEquals(View.VISIBLE, night.visibility)
    }

    @Test
    fun textSizeSliderSendsASizeAndFollowsSizesChosenElsewhere() {
        val drawer = openDrawer()
        val bar = shown(drawer, SeekBar::class.java).single()
        // The slider starts at 1. Setting it to 2 in code sends FONT_SIZE textSizeLarge and sets
        // the text size to 1.5.
        assertEquals(1, bar.progress)
        bar.progress = 2
        assertEquals("textSizeLarge", sent.last().getParam(Action.ActionParam.FONT_SIZE))
        assertEquals(1.5f, sdk.currentTextSize)

        // A size chosen elsewhere moves the slider: textSizeSmall gives 0. The last recorded
        // action is that incoming one, checked by its origin.
        sdk.readerManager.actionManager.notify(Action(Action.ActionName.UPDATE_SETTING, "elsewhere", Action.ActionParam.FONT_SIZE, "textSizeSmall"))
        assertEquals(0, bar.progress)
        assertEquals("elsewhere", sent.last().origin)
    }

    @Test
    fun editRowSendsItsValueOnSubmit() {
        val drawer = openDrawer()
        val field = shown(drawer, EditText::class.java).single()
        field.setText("reader@example.com")
        // IME_ACTION_DONE submits the field, sending flag newsletterEmail with the typed value.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("newsletterEmail", sent.last().getParam(Action.ActionParam.FLAG))
        assertEquals("reader@example.com", sent.last().getParam(Action.ActionParam.VALUE))
        idle()
        // After idling, the field now shown still holds the submitted value.
        assertEquals("reader@example.com", shown(drawer, EditText::class.java).single().text.toString())
    }

    @Test
    fun subMenuOpensAndBackReturns() {
        val drawer = openDrawer()
        val flipper = drawer.findViewById<ViewFlipper>(R.id.drawer_viewFlipper)
        val header = drawer.findViewById<TemplateNavigationBar>(R.id.drawer_toolbar_header)
        // The header's texts joined together, read as the drawer title.
        val title = { header.all(TextView::class.java).joinToString { it.text } }
        // A row with a sub-menu opens it on flipper child 1; Help then opens from inside that
        // sub-menu.
        row(drawer, "About this app").performClick()
        idle()
        assertEquals(1, flipper.displayedChild)
        assertEquals("About this app", title())
        row(drawer, "Help").performClick()
        idle()
        assertEquals("Help", title())

        // Clicks the header item whose content view is described as Back, then idles.
        val back = { header.all(PSNavigationBarItemView::class.java).first { it.contentView.contentDescription == "Back" }.performClick(); idle() }
        back()
        // One back returns from Help to About this app, still on child 1, with the Help row shown.
        assertEquals(1, flipper.displayedChild)
        assertEquals("About this app", title())
        assertTrue(row(drawer, "Help").isShown)
        back()
        // The second back reaches the root: child 0, title Settings, and no sub-menu page left in
        // the child container.
        assertEquals(0, flipper.displayedChild)
        assertEquals("Settings", title())
        val pages = drawer.findViewById<ViewGroup>(R.id.drawer_childContainer)
        assertEquals(0, pages.childCount)

        row(drawer, "About this app").performClick()
        idle()
        // Reopening the drawer while a sub-menu is open also returns to the root and empties the
        // child container.
        drawer.openDrawer()
        idle()
        assertEquals(0, flipper.displayedChild)
        assertEquals(0, pages.childCount)
    }

    @Test
    fun deleteAllDataAsksThenClearsAndRestarts() {
        val drawer = openDrawer()
        val store = (sdk.readerManager.contentManager as PSContentManager).store
        // The store holds editions before the delete.
        assertTrue(store.getEditions(null, false, null).isNotEmpty())
        // After confirming, the activity finishes, the store is empty and the app's launch
        // activity is started again.
        row(drawer, "Delete all data").performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { activity.isFinishing }
        assertTrue(store.getEditions(null, false, null).isEmpty())
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(activity.packageManager.getLaunchIntentForPackage(activity.packageName)!!.component, restart.component)
    }
}
