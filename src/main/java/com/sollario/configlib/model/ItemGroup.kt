/*
 * A group of the settings menu: its title (the tab's label) and its items (the rows).
 */
package com.sollario.configlib.model

class ItemGroup {
    var title: String? = null
    var items: List<ToolbarItem>? = null
}
