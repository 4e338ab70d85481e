/*
 * The bookmarks list: content rows (pages, articles) as the base adapter shows them; a tap on a row
 * goes to the click listener, which may hand the row's item to clickHandler.
 */
package com.sollario.readerui.component.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.sollario.reader_sdk.component.`object`.content.BaseContent
import com.sollario.reader_sdk.component.`object`.content.BaseReaderPage
import com.sollario.reader_sdk.component.`object`.content.IContent
import com.sollario.reader_sdk.component.`object`.content.PageCollection
import com.sollario.readerui.component.viewholder.BookmarkViewHolder
import com.sollario.readerui.component.viewholder.ContentViewHolder
import com.sollario.timessdk.data.model.PublishedEdition

open class BookmarksAdapter(
    clickListener: View.OnClickListener?,
    touchBlockerListener: View.OnClickListener?,
    val shareListener: View.OnClickListener?
) : BasicContentAdapter(clickListener, touchBlockerListener) {

    /** Given a tapped row's item. */
    var clickHandler: ((Any) -> Unit)? = null

    /** The bookmarked items' editions, by edition guid. */
    var editionsByGuid: Map<String?, PageCollection?>? = null
    private var pagePrefix: String? = null

    /** The text put before a page's number. */
    fun setPrefix(prefix: String?) {
        pagePrefix = prefix
    }

    fun setEditions(editions: HashMap<String, PageCollection?>) {
        editionsByGuid = HashMap<String?, PageCollection?>(editions)
        notifyDataSetChanged()
    }

    /** The published editions of the bookmarked items, by guid and publication date. */
    open fun getEditionMap(): MutableMap<String?, PublishedEdition>? = null

    fun setItems(items: ArrayList<Any>?) {
        setItems(items?.filterIsInstance<IContent>())
    }

    /** A row's picture, time stamp and title. */
    open fun getContentImageUrl(content: BaseContent): String? = super.getImageUrl(content)

    open fun getContentTimeStamp(content: BaseContent): String? = super.getTimeStamp(content)

    open fun getContentTitle(content: BaseContent): String? =
        (content as? BaseReaderPage)?.let { (pagePrefix ?: "") + it.pageNum } ?: super.getText(content)

    /** Binds the row's title. */
    open fun bindTitle(holder: ContentViewHolder?, content: BaseContent) {
        holder?.text?.text = getContentTitle(content)
    }

    override fun getImageUrl(item: IContent?): String? = if (item is BaseContent) getContentImageUrl(item) else super.getImageUrl(item)

    override fun getTimeStamp(item: IContent?): String? = if (item is BaseContent) getContentTimeStamp(item) else super.getTimeStamp(item)

    override fun getText(item: IContent?): String? = if (item is BaseContent) getContentTitle(item) else super.getText(item)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContentViewHolder {
        if (viewType == VIEW_TYPE_LOADING) return super.onCreateViewHolder(parent, viewType)
        val view = LayoutInflater.from(parent.context).inflate(getLayout(viewType), parent, false)
        return BookmarkViewHolder(view) { onItemClick(it) }
    }

    override fun onBindViewHolder(holder: ContentViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        (getItem(position) as? BaseContent)?.let { bindTitle(holder, it) }
    }
}
