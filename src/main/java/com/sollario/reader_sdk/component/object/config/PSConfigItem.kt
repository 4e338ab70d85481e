/*
 * An item of a navigation bar in the reader config file: its type and its one state.
 */
package com.sollario.reader_sdk.component.`object`.config

class PSConfigItem : IConfigItem {
    override var type: String? = null
    var state: PSConfigItemState? = null

    override val currentConfigItemState: PSConfigItemState?
        get() = state
}
