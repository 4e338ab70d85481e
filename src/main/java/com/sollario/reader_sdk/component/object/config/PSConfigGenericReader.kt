/*
 * The reader's section of the reader config: its settings and whether opening an edition that is
 * not downloaded offers to download it.
 */
package com.sollario.reader_sdk.component.`object`.config

class PSConfigGenericReader {
    var settings: PSConfigGenericReaderSettings? = null
    var showEditionDownloadOnRead: Boolean = false
}
