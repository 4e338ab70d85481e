/*
 * What the newsstand shows: a lead (primary) edition, the group's editions and any extra ones.
 */
package com.sollario.readerui.component.model

import com.sollario.reader_sdk.component.`object`.content.IContent
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition

class PublicationGroup {
    var primaryEdition: ReaderEdition? = null
    var editions: MutableList<ReaderEdition>? = null
    var extraEditions: MutableList<ReaderEdition>? = null

    /** The rows of a list of the group: its editions. */
    val items: List<IContent>?
        get() = editions

    companion object {
        /** A group of the editions, the first of them the lead. */
        @JvmStatic
        fun of(editions: List<ReaderEdition>?) = PublicationGroup().apply {
            this.editions = editions.orEmpty().toMutableList()
            primaryEdition = editions?.firstOrNull()
        }
    }
}
