/*
 * Rules of the reader SDK's core that every screen rests on: how actions reach observers, and how
 * config colours are read.
 */
package com.spreedinc.providers.digitalfirstmedia.dailylocalnews

import android.graphics.Color
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.action.IActionListener
import com.sollario.reader_sdk.component.action.PSActionManager
import com.sollario.utilities.ColourUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Observer

@RunWith(RobolectricTestRunner::class)
class ReaderCoreTest {

    @Test
    fun actionsReachEnabledObserversOfBothKinds() {
        val manager = PSActionManager()
        val heard = mutableListOf<String>()
        // handleAction returns the result of heard.add, which is true; the expected list shows the
        // observer still receives CLOSE_VIEW after this listener returned true.
        val listener = object : IActionListener {
            override fun handleAction(action: Action?): Boolean = heard.add("listener ${action?.name}")
        }
        val observer = Observer { _, arg -> heard.add("observer ${(arg as Action).name}") }
        manager.addObserver(listener)
        manager.addObserver(observer)
        manager.notify(Action(Action.ActionName.CLOSE_VIEW, "test"))
        manager.disableObserver(listener)
        manager.notify(Action(Action.ActionName.BOOKMARK_ADDED, "test"))
        manager.enableObserver(listener)
        manager.removeObserver(observer)
        manager.notify(Action(Action.ActionName.DELETED_EDITION, "test"))
        // Traced: CLOSE_VIEW reaches the listener and then the observer, in the order they were
        // added. BOOKMARK_ADDED skips the disabled listener. DELETED_EDITION reaches only the
        // re-enabled listener, because the observer was removed.
        assertEquals(
            listOf("listener CLOSE_VIEW", "observer CLOSE_VIEW", "observer BOOKMARK_ADDED", "listener DELETED_EDITION"),
            heard
        )
        // The config spelling of an action differs from its enum constant: TOGGLE_PAGE_MODE maps
        // to togglePageMode.
        assertEquals("togglePageMode", Action.ActionName.TOGGLE_PAGE_MODE.configName)
    }

    @Test
    fun configColoursParseWithOrWithoutHashAndFailToZero() {
        assertEquals(Color.RED, ColourUtils.parseColour("#FF0000"))
        // Spaces around the value are trimmed, the hash may be left out, and lower-case hex is
        // read.
        assertEquals(Color.RED, ColourUtils.parseColour(" ff0000 "))
        // Eight hex digits put alpha first, 0x80 here; toInt keeps the bit pattern of the Long
        // literal, which is above Int.MAX_VALUE.
        assertEquals(0x80112233.toInt(), ColourUtils.parseColour("#80112233"))
        // Text that is not a colour and null both give 0 instead of throwing.
        assertEquals(0, ColourUtils.parseColour("not a colour"))
        assertEquals(0, ColourUtils.parseColour(null))
    }
}
