/*
 * The newsstand's row of covers: one edition each, the selected one (selectedTag, -1 for none)
 * marked; a long press goes to onItemLongClickListener. onItemsShown is told when editions are put in.
 */
package com.sollario.readerui.component.adapter

import android.view.View
import com.sollario.reader_sdk.component.`object`.content.IContent
import com.sollario.readerui.component.viewholder.ContentViewHolder
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

class MagazinesAdapter(
    clickListener: View.OnClickListener?,
    private val onItemsShown: () -> Unit,
    touchBlockerListener: View.OnClickListener?
) : BasicContentAdapter(clickListener, touchBlockerListener) {

    var onItemLongClickListener: View.OnLongClickListener? = null

    var selectedTag = -1
        set(value) {
            if (field == value) return
            field = value
            notifyDataSetChanged()
        }

    init {
        mLayout = R.layout.ps_item_magazine
    }

    override fun setItems(items: MutableList<out IContent>?) {
        super.setItems(items)
        if (!items.isNullOrEmpty()) onItemsShown()
    }

    override fun onBindViewHolder(holder: ContentViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        holder.itemView.isSelected = position == selectedTag
        holder.itemView.isActivated = position == selectedTag
        holder.itemView.setOnLongClickListener(onItemLongClickListener)
    }
}
