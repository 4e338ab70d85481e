/*
 * The published-editions feed of an application: its items (one per publication) with their
 * published editions, as the feed's JSON gives them.
 */
package com.sollario.timessdk.data.model

import java.io.Serializable

class PublishedEditionsModel : Serializable, Iterable<PublishedEditionsModel.Item> {
    var accountGuid: String? = null
    var applicationGuid: String? = null
    var items: List<Item>? = null

    /** One publication of the feed with its published editions. */
    class Item : Serializable {
        var publicationGuid: String? = null
        var publicationName: String? = null
        var editions: List<PublishedEdition?>? = null
    }

    /** Every edition of every item, in feed order. */
    val allEditions: List<PublishedEdition>
        get() = items.orEmpty().flatMap { it.editions.orEmpty().filterNotNull() }

    val editions: List<PublishedEdition>
        get() = allEditions

    override fun iterator(): Iterator<Item> = items.orEmpty().iterator()
}
