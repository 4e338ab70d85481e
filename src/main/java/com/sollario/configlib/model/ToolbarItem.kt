/*
 * An item of a toolbar or of the settings menu in the config: its key, type ("text", "logo",
 * "toggleItem", "textsizeslider" ...), value and description, its looks (colour, size, font), its
 * sub-items, and its states by name ("default", "active", "inactive", or a custom name such as
 * "ShowWhenPushed"), each with a label, colours and the action a tap sends. The item shows one
 * state at a time: setCurrentState picks it (CUSTOM: the state named stateName, or customState).
 */
package com.sollario.configlib.model

import com.google.gson.annotations.SerializedName
import com.sollario.reader_sdk.component.`object`.config.IConfigItem
import com.sollario.reader_sdk.component.`object`.config.PSConfigItemState

class ToolbarItem : IConfigItem {
    var key: String? = null
    @SerializedName("type")
    var itemType: String? = null
    var isButton: Boolean? = null
    var value: String? = null
    var description: String? = null
    var colour: String? = null
    var size: Size? = null
    var font: Font? = null
    var items: List<ToolbarItem>? = null
    var states: Map<String, PSConfigItemState>? = null

    @Transient
    private var mCurrentState: PSConfigItemState.ITEM_STATE? = null
    @Transient
    var stateName: String? = null
    @Transient
    var customState: PSConfigItemState? = null

    override val type: String?
        get() = itemType

    val currentState: PSConfigItemState.ITEM_STATE
        get() = mCurrentState ?: PSConfigItemState.ITEM_STATE.DEFAULT

    fun setCurrentState(state: PSConfigItemState.ITEM_STATE) {
        mCurrentState = state
    }

    /** The state shown now; a state the config lacks falls back to "default". */
    override val currentConfigItemState: PSConfigItemState?
        get() {
            val state = if (currentState == PSConfigItemState.ITEM_STATE.CUSTOM) {
                customState ?: states?.get(stateName)
            } else {
                states?.get(currentState.name.lowercase())
            }
            return state ?: states?.get("default")
        }

    /** The config name of the action the current state sends ("openCustomMenu" ...). */
    val action: String?
        get() = currentConfigItemState?.action?.name

    class Size {
        var width: Int? = null
        var height: Int? = null
    }
}
