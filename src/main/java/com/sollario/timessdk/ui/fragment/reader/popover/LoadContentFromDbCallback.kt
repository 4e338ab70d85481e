/*
 * Hands the pages read from the database to a bookmark-style reader (the old-article popover) and
 * has it show them, as BookmarkReader's own loader does.
 */
package com.sollario.timessdk.ui.fragment.reader.popover

import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.`object`.content.BaseReaderPage
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.template.TemplatePage

class LoadContentFromDbCallback(private val reader: FragmentOldArticle) : IContentManager.ContentCallback<List<TemplatePage>> {
    override fun onContent(content: List<TemplatePage>?, exception: ContentException?) {
        exception?.let { ReaderManager.reportError(it) }
        reader.showPages(content?.toMutableList<BaseReaderPage>())
    }
}
