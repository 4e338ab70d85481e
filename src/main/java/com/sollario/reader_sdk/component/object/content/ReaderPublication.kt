/*
 * A publication as the content manager delivers it: its editions.
 */
package com.sollario.reader_sdk.component.`object`.content

class ReaderPublication : BaseContent() {
    var editions: MutableList<ReaderEdition>? = null
}
