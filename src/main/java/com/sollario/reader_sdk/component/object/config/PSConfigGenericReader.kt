/*
 * The reader's section of the reader config: its settings, whether opening an edition that is
 * not downloaded offers to download it, its header and footer bars and its side menu.
 */
package com.sollario.reader_sdk.component.`object`.config

class PSConfigGenericReader {
    var settings: PSConfigGenericReaderSettings? = null
    var showEditionDownloadOnRead: Boolean = false
    var header: IConfigNavigationBar? = null
    var footer: IConfigNavigationBar? = null
    var menu: PSConfigMenu? = null
}
