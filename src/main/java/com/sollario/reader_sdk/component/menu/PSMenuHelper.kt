/*
 * What the side menu shows: the config menu's items, with the actions whose items are in a given
 * state (ACTIVE, ...), and the menu's width: four fifths of the screen, at most 320dp.
 */
package com.sollario.reader_sdk.component.menu

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.sollario.reader_sdk.component.`object`.config.IConfigItem
import com.sollario.reader_sdk.component.`object`.config.IConfigMenu
import com.sollario.reader_sdk.component.`object`.config.PSConfigMenu
import com.sollario.reader_sdk.component.`object`.config.PSConfigItemState
import com.sollario.reader_sdk.component.action.Action

open class PSMenuHelper(
    val configMenu: IConfigMenu?,
    val activeStates: Map<PSConfigItemState.ITEM_STATE, List<Action>>
) {
    open val items: List<IConfigItem>
        get() = (configMenu as? PSConfigMenu)?.items ?: emptyList()

    open fun getMenuWidth(context: Context): Int {
        val metrics = context.resources.displayMetrics
        return minOf((metrics.widthPixels * 0.8f).toInt(), (320 * metrics.density).toInt())
    }

    companion object {
        @JvmStatic
        fun applyLayoutParams(menuView: View?, layoutParams: ViewGroup.LayoutParams?) {
            if (menuView != null && layoutParams != null) menuView.layoutParams = layoutParams
        }
    }
}
