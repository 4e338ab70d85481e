/*
 * The bookmark reader of the bookmarked-editions screen: as BookmarkReader, and it keeps the
 * editions of the bookmarked pages (collections, by edition guid) so the screen can tell the
 * edition of the page shown.
 */
package com.sollario.timessdk.ui.fragment.reader.bookmark

import com.sollario.reader_sdk.component.`object`.content.PageCollection

open class EditionBookmarksReader : BookmarkReader() {
    var collections: Map<String?, PageCollection>? = null

    override fun loadContent() {
        pages?.let { list ->
            val grouped = ArrayList<PageCollection>()
            PageCollection.organizePagesIntoCollections(list, grouped)
            collections = grouped.associateBy { it.editionGuid }
        }
        super.loadContent()
    }
}
