/*
 * The search results of an edition: one row per page found, its picture and the prefix with its
 * page number ("Page 3"). A tap is first given to the screen's listener, then opens the edition at
 * that page (closing the search screen); onResultsShown is told each time results are put in.
 */
package com.sollario.readerui.component.adapter

import android.app.Activity
import android.content.ContextWrapper
import android.view.View
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.`object`.content.BaseReaderPage
import com.sollario.reader_sdk.component.`object`.content.IContent
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

class SearchAdapter(clickListener: View.OnClickListener?, embeddingItemFactory: View.OnClickListener?, private val onResultsShown: () -> Unit) :
    BasicContentAdapter(clickListener, embeddingItemFactory) {

    var prefix: String? = null

    init {
        mLayout = R.layout.ps_item_search
    }

    override fun setItems(items: MutableList<out IContent>?) {
        super.setItems(items)
        if (!items.isNullOrEmpty()) onResultsShown()
    }

    override fun getText(item: IContent?): String? =
        (item as? BaseReaderPage)?.let { listOfNotNull(prefix, it.pageNum.toString()).joinToString(" ") }

    override fun getTimeStamp(item: IContent?): String? = null

    override fun onItemClick(view: View) {
        super.onItemClick(view)
        val page = getItem(view.getTag(R.id.tag_metaPosition) as? Int ?: return) as? BaseReaderPage ?: return
        var context = view.context
        while (context !is Activity && context is ContextWrapper) context = context.baseContext
        ReaderManagerInstance.getInstance()?.contentManager
            ?.openEdition(context as? Activity ?: return, page.editionGuid, true, maxOf(page.pageNum - 1, 0))
    }
}
