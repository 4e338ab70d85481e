/*
 * A section tab of a page browser: its id, name, target and the 1-based page it starts at.
 */
package com.sollario.reader_sdk.component.`object`.content

class ReaderSection {
    var id: String? = null
    var name: String? = null
    var target: String? = null
    var startPage: Int = 0
}
