/*
 * Shows a settings entry whose sub-items are listed in a nested vertical RecyclerView inside the
 * row. The parent holder's init and bind run first and handle the title, state and height. init
 * then builds the nested list once, and each bind swaps in the item's subItems and redraws the
 * list.
 */
package com.sollario.timessdk.ui.viewholder

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sollario.configlib.model.ToolbarItem
import com.sollario.reader_sdk.R
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.timessdk.ui.adapter.SettingsAdapter
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R as AppR

class SettingsMenuDebugViewHolder(itemView: View, listener: View.OnClickListener?) : SettingsMenuButtonViewHolder(itemView, listener) {
    var recyclerView: RecyclerView? = null
    var adapter: SettingsAdapter? = null

    override fun bindDataToViewHolder(`object`: Any?, position: Int) {
        super.bindDataToViewHolder(`object`, position)
        try {
            if (`object` is ToolbarItem) {
                adapter?.setItems(`object`.items)

                recyclerView?.let {
                    // The listener is rebuilt as a lambda that reads mClickListener only when a
                    // sub-item is clicked, so each click goes to the holder's current listener
                    // rather than the one captured in init.
                    adapter?.setItemClickListener(View.OnClickListener { clickedView ->
                        mClickListener?.onClick(clickedView)
                    })

                    it.adapter = adapter
                }
                // The whole nested list is redrawn because the entire sub-item list may have
                // changed.
                adapter?.notifyDataSetChanged()
            }
            itemView.setTag(R.id.tag_metaPosition, position)
        } catch (e: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, this.javaClass.simpleName, e))
        }
    }

    override fun init(itemView: View?) {
        super.init(itemView)
        try {
            recyclerView = itemView?.findViewById(AppR.id.item_subItem_container)
            recyclerView?.layoutManager = LinearLayoutManager(recyclerView?.context, LinearLayoutManager.VERTICAL, false)
            adapter = SettingsAdapter()
            val adapter = this.adapter
            adapter?.setItemClickListener(mClickListener)

            this.adapter?.showDividers = true
            recyclerView?.adapter = adapter

            // The row itself gets no click listener, so only the nested sub-item rows respond to
            // taps.
            itemView?.setOnClickListener(null)
        } catch (e: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, this.javaClass.simpleName, e))
        }
    }

    companion object {
        const val defaultValue = 0
    }
}
