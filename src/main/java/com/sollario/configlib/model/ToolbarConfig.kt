/*
 * One toolbar of the config (a header or footer bar for a kind of page): its height and its items
 * on the left, in the centre and on the right.
 */
package com.sollario.configlib.model

import com.sollario.reader_sdk.component.`object`.config.IConfigNavigationBar
import com.sollario.reader_sdk.component.`object`.config.PSConfigNavigationBarItems

class ToolbarConfig : IConfigNavigationBar {
    var height: Int? = null
    var leftItems: List<ToolbarItem?>? = null
    var centreItems: List<ToolbarItem?>? = null
    var rightItems: List<ToolbarItem?>? = null

    override fun getItems(): PSConfigNavigationBarItems = PSConfigNavigationBarItems().also {
        it.left = leftItems?.filterNotNull()
        it.middle = centreItems?.filterNotNull()
        it.right = rightItems?.filterNotNull()
    }
}
