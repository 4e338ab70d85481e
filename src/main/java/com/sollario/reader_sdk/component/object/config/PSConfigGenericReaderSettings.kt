/*
 * The reader's settings in the reader config: a screen's settings plus the broadsheet layout.
 */
package com.sollario.reader_sdk.component.`object`.config

class PSConfigGenericReaderSettings : PSConfigGenericViewSettings() {
    var broadsheet: Boolean = false
}
