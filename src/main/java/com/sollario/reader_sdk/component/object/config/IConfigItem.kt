/*
 * An item of a config bar or menu: its type ("text", "image", ...) and the state it shows now.
 */
package com.sollario.reader_sdk.component.`object`.config

interface IConfigItem {
    val type: String?
    val currentConfigItemState: PSConfigItemState?
}
