/*
 * The app's remote config as the config endpoint serves it (JSON read with Gson): its items, each a
 * publication group with a type, a subtitle, the number of editions to list and its entries (the
 * publications: title, subtitle, type and cover picture URL).
 */
package com.sollario.configlib.model

import com.google.gson.annotations.SerializedName

class ConfigModel {
    /** The config's items. */
    @SerializedName("items")
    var c: List<ConfigItem>? = null
}

class ConfigItem {
    /** The item's entries. */
    @SerializedName("entries")
    var b: List<ConfigEntry?>? = null

    /** The item's type ("kiosk", "replica"). */
    @SerializedName("type")
    var c: String? = null

    /** The item's subtitle. */
    @SerializedName("subtitle")
    var d: String? = null

    @SerializedName("numberOfEditions")
    private var numberOfEditions: Int? = null

    /** How many editions to list, or null when the config gives none. */
    fun a(): Int? = numberOfEditions
}

class ConfigEntry {
    /** The entry's title. */
    @SerializedName("title")
    var c: String? = null

    /** The entry's subtitle. */
    @SerializedName("subtitle")
    var f: String? = null

    /** The entry's type ("replica", "kiosk"). */
    @SerializedName("type")
    var g: String? = null

    /** The URL of the entry's cover picture. */
    @SerializedName("thumbnailUrl")
    var h: String? = null
}
