/*
 * The app's remote config as the config endpoint serves it (JSON read with Gson): its items, each a
 * publication group with a type, a subtitle, the number of editions to list and its entries (the
 * publications: title, subtitle, type and cover picture URL); the app's identity, theme and helper
 * screens; the reader's styles; the header and footer toolbars per page template; the settings menu.
 */
package com.sollario.configlib.model

class ConfigModel {
    /** The config's items. */
    var items: List<ConfigItem>? = null

    var app: App? = null
    var appStyle: AppStyle? = null
    var headerToolbar: Toolbars? = null
    var footerToolbar: Toolbars? = null
    var settings: Settings? = null
}

/** The app: its ids, copyright line, watermark, theme colours and the helper screens shown on first use. */
class App {
    var appId: String? = null
    var appKey: String? = null
    var copyrightText: String? = null
    var watermarkUrl: String? = null
    var logoUrl: String? = null
    var theme: Theme? = null
    var helperScreens: List<HelperScreen>? = null
}

/** The app's colours, "#RRGGBB". */
class Theme {
    var primaryColour: String? = null
    var secondaryColour: String? = null
    var spinnerColor: String? = null
    var progressColor: String? = null
}

class AppStyle {
    var readerSettings: ReaderSettings? = null
}

/** The template reader's styles and display choices. */
class ReaderSettings {
    var styleSettings: StyleSettings? = null
    var extendedStyleSettings: ExtendedStyleSettings? = null
    var myContentStyle: StyleSettings? = null
    var editionsBrowser: StyleSettings? = null
    var useEditionName: Boolean? = null
    var showPublicationName: Boolean? = null
}

/**
 * The header or the footer toolbars: one ToolbarConfig per kind of page template, the padding
 * around the items (all of them, the left ones, the right ones) and the keyline below the header.
 */
class Toolbars {
    var articleConfig: ToolbarConfig? = null
    var puzzlesConfig: ToolbarConfig? = null
    var advertConfig: ToolbarConfig? = null
    var sectionConfig: ToolbarConfig? = null
    var replicaConfig: ToolbarConfig? = null
    var bookmarksConfig: ToolbarConfig? = null
    var itemsPadding: Padding? = null
    var leftItemPadding: Padding? = null
    var rightItemPadding: Padding? = null
    var keyline: Keyline? = null
}

class Keyline {
    var colour: String? = null
    var height: Int? = null
}

class ConfigItem {
    /** The item's entries. */
    var entries: List<ConfigEntry?>? = null

    /** The item's type ("kiosk", "replica"). */
    var type: String? = null

    /** The item's subtitle. */
    var subtitle: String? = null

    /** How many editions to list, or null when the config gives none. */
    var numberOfEditions: Int? = null
}

class ConfigEntry {
    /** The entry's title. */
    var title: String? = null

    /** The entry's subtitle. */
    var subtitle: String? = null

    /** The entry's type ("replica", "kiosk"). */
    var type: String? = null

    /** The URL of the entry's cover picture. */
    var thumbnailUrl: String? = null

    /** The id of the entry's publication on the content server. */
    var publicationId: String? = null
}
