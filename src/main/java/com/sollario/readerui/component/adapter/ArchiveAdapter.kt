/*
 * The archive's grid or list of editions. Built with a click listener (the row's position is in
 * its R.id.tag_metaPosition tag) or with a handler given the row's view and position, plus the
 * listener of a loading row's touch blocker; with date callbacks, a row that holds the date
 * picker's controls opens the picker (first button) or returns to today (clear button).
 */
package com.sollario.readerui.component.adapter

import android.view.View
import com.sollario.readerui.component.viewholder.ContentViewHolder
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

open class ArchiveAdapter(
    callbacks: View.OnClickListener? = null,
    embeddingItemFactory: View.OnClickListener? = null,
    val dateCallbacks: ContentViewHolder.DatePickerClickListener? = null
) : BasicDownloadableContentAdapter(callbacks, embeddingItemFactory) {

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
}
