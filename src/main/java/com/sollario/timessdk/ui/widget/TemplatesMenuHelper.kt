/*
 * The menu helper of the template reader's settings drawer: its items are those of the settings'
 * item groups (a Settings config), else the base menu's.
 */
package com.sollario.timessdk.ui.widget

import com.sollario.configlib.model.Settings
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.menu.PSMenuHelper
import com.sollario.reader_sdk.component.`object`.config.IConfigItem
import com.sollario.reader_sdk.component.`object`.config.IConfigMenu
import com.sollario.reader_sdk.component.`object`.config.PSConfigItemState

class TemplatesMenuHelper(configMenu: IConfigMenu?, activeStates: Map<PSConfigItemState.ITEM_STATE, List<Action>>) :
    PSMenuHelper(configMenu, activeStates) {

    override val items: List<IConfigItem>
        get() = (configMenu as? Settings)?.itemGroups?.flatMap { it.items.orEmpty() } ?: super.items
}
