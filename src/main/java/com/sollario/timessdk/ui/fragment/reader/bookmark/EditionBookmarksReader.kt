/*
 * The bookmark reader of the bookmarked-editions screen: as BookmarkReader, and it keeps the
 * editions of the bookmarked pages (collections, by edition guid) so the screen can tell the
 * edition of the page shown: first the pages grouped by edition, then each page's own template
 * edition (with its sections) once fetched, when the screen's bars are built again (the screen
 * also does so on each page change), so the header shows the page's section in whichever order
 * the page and its edition come.
 */
package com.sollario.timessdk.ui.fragment.reader.bookmark

import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.content.ContentOptions
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.`object`.content.PageCollection
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.timessdk.ui.activity.TemplateReaderActivity

open class EditionBookmarksReader : BookmarkReader() {
    var collections: Map<String?, PageCollection>? = null

    override fun loadContent() {
        pages?.let { list ->
            val grouped = ArrayList<PageCollection>()
            PageCollection.organizePagesIntoCollections(list, grouped)
            collections = grouped.associateBy { it.editionGuid }
            for (group in grouped) {
                ReaderManagerInstance.getInstance().contentManager.getEdition(group.editionGuid, ContentOptions().apply { pageType = "template" }, IContentManager.ContentCallback<ReaderEdition> { edition, _ ->
                    if (edition != null) {
                        collections = collections.orEmpty() + (group.editionGuid to edition)
                        (activity as? TemplateReaderActivity)?.refreshControls(currentPage, null, null)
                    }
                })
            }
        }
        super.loadContent()
    }
}
