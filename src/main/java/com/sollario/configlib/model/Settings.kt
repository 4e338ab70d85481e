/*
 * The settings menu of the config: its header and footer toolbars, its item groups (one tab each)
 * and whether the reader's bars lie over the pages.
 */
package com.sollario.configlib.model

import com.google.gson.annotations.SerializedName
import com.sollario.reader_sdk.component.`object`.config.IConfigMenu
import com.sollario.reader_sdk.component.`object`.config.IConfigNavigationBar

class Settings : IConfigMenu {
    @SerializedName("header")
    var headerToolbar: ToolbarConfig? = null
    @SerializedName("footer")
    var footerToolbar: ToolbarConfig? = null
    var itemGroups: List<ItemGroup>? = null
    var navbarOverlayMode: Boolean? = null

    override fun getHeader(): IConfigNavigationBar? = headerToolbar

    override fun getFooter(): IConfigNavigationBar? = footerToolbar
}
