/*
 * The pictures of a gallery feed (a media object's target) for the reader's gallery: setItems
 * keeps the feed's items with how to show them (vertical or sideways, animated), by target, for
 * the gallery that shows them.
 */
package com.sollario.reader_sdk.widget

import com.sollario.reader_sdk.component.`object`.content.BaseContent

class PSImageFeed {
    class Feed(val items: List<BaseContent?>, val vertical: Boolean, val animate: Boolean)

    fun setItems(target: String?, items: ArrayList<BaseContent?>, vertical: Boolean, animate: Boolean) {
        feeds[target ?: ""] = Feed(items, vertical, animate)
    }

    companion object {
        val feeds = HashMap<String, Feed>()
    }
}
