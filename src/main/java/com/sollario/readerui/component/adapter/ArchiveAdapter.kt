/*
 * The archive's grid or list of editions. Built with a click listener (the row's position is in
 * its R.id.tag_metaPosition tag) or with a handler given the row's view and position, plus the
 * listener of a loading row's touch blocker; with date callbacks, a row that holds the date
 * picker's controls opens the picker (first button) or returns to today (clear button).
 */
package com.sollario.readerui.component.adapter

import android.view.View
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.`object`.content.IContent
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.readerui.component.viewholder.ContentViewHolder
import listeners.PageRunnable
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

open class ArchiveAdapter(
    callbacks: View.OnClickListener? = null,
    embeddingItemFactory: View.OnClickListener? = null,
    val dateCallbacks: ContentViewHolder.DatePickerClickListener? = null
) : BasicDownloadableContentAdapter(callbacks, embeddingItemFactory) {

    init {
        // An edition shows its date, as in the other archives, unless the screen sets other formats.
        ReaderManagerInstance.getInstance()?.applicationContext?.resources?.let {
            setDateFormats(it.getString(R.string.ps_dateFormat_editions_input),
                it.getString(R.string.ps_dateFormat_editions_inputSecond), it.getString(R.string.ps_dateFormat_editions_output))
        }
    }

    constructor(
        layout: Int,
        loadingLayout: Int,
        clickHandler: (View, Int) -> Unit,
        embeddingItemFactory: View.OnClickListener?,
        dateCallbacks: ContentViewHolder.DatePickerClickListener? = null
    ) : this(View.OnClickListener { v -> (v.getTag(R.id.tag_metaPosition) as? Int)?.let { clickHandler(v, it) } },
        embeddingItemFactory, dateCallbacks) {
        mLayout = layout
        mLoadingLayout = loadingLayout
    }

    override fun onBindViewHolder(holder: ContentViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val callbacks = dateCallbacks ?: return
        val label = holder.datePickerButton1Text ?: return
        holder.datePickerButton1?.setOnClickListener { callbacks.onDateClicked(label, false) }
        holder.datePickerClearButton?.setOnClickListener { callbacks.onDateClicked(label, true) }
    }

    /** The row layout and the loading row layout. */
    var itemLayout: Int
        get() = mLayout
        set(value) { mLayout = value }
    var loadingLayout: Int
        get() = mLoadingLayout
        set(value) { mLoadingLayout = value }

    /** The list's state: 0 while the first row is the date picker's row. */
    var d: Int = 0

    /** Reloads the list (the fragment that shows it). */
    var reloadListener: PageRunnable? = null

    /** An edition row's main text and its second text. */
    open fun getEditionText(content: ReaderEdition): String? = super.getText(content)

    open fun getEditionTimeStamp(content: ReaderEdition): String? = super.getTimeStamp(content)

    override fun getText(item: IContent?): String? = if (item is ReaderEdition) getEditionText(item) else super.getText(item)

    override fun getTimeStamp(item: IContent?): String? = if (item is ReaderEdition) getEditionTimeStamp(item) else super.getTimeStamp(item)
}
