/*
 * A navigation bar's items by place: left, middle and right; itemCount counts all three.
 */
package com.sollario.reader_sdk.component.`object`.config

class PSConfigNavigationBarItems {
    var left: List<IConfigItem>? = null
    var middle: List<IConfigItem>? = null
    var right: List<IConfigItem>? = null

    val itemCount: Int
        get() = (left?.size ?: 0) + (middle?.size ?: 0) + (right?.size ?: 0)
}
