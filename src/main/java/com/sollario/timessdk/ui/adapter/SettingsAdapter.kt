/*
 * Drives a settings menu list whose rows are ToolbarItems. getItemViewType turns each item into a
 * number, getLayout and getViewHolder map that same number to a layout and a holder class, and
 * onBindViewHolder fills the holder and styles it. The three mappings must stay in step: a number
 * added to one but not the others falls to the default layout or holder. Text-size slider holders
 * are kept in a list so they can be reset when the adapter is destroyed.
 */
package com.sollario.timessdk.ui.adapter

import android.text.TextUtils
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.sollario.configlib.model.ToolbarItem
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.adapter.BaseRecyclerViewAdapter
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.timessdk.ui.viewholder.SettingsMenuButtonViewHolder
import com.sollario.timessdk.ui.viewholder.SettingsMenuDebugViewHolder
import com.sollario.timessdk.ui.viewholder.SettingsMenuDividerViewHolder
import com.sollario.timessdk.ui.viewholder.SettingsMenuEditTextViewHolder
import com.sollario.timessdk.ui.viewholder.SettingsMenuTextSizeSliderViewHolder
import com.sollario.timessdk.ui.viewholder.SettingsMenuTextViewHolder
import com.sollario.timessdk.ui.viewholder.SettingsMenuToggleViewHolder
import com.sollario.timessdk.ui.viewholder.SettingsMenuViewHolder
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

open class SettingsAdapter : BaseRecyclerViewAdapter() {

    /**
     * When true, every row except the last is marked enabled during binding; when false, no row
     * is.
     */
    var showDividers = false
    /**
     * Holds every type-8 holder created, so onAdapterDestroyed can reset them. The list is trimmed
     * after each add so its capacity equals its size.
     */
    private val sliderHolders = arrayListOf<Any>()

    /**
     * Types 0 and 6 get different layouts here but share the SettingsMenuViewHolder class in
     * getViewHolder.
     */
    override fun getLayout(viewType: Int): Int {
        return when (viewType) {
            1 -> R.layout.viewholder_settings_menu_button_item
            2 -> R.layout.viewholder_settings_menu_toggle_item
            3 -> R.layout.viewholder_settings_menu_debug_item
            4 -> R.layout.viewholder_settings_menu_view_text
            5 -> R.layout.viewholder_settings_menu_view_edittext
            6 -> R.layout.viewholder_settings_menu_noimage_item
            7 -> R.layout.viewholder_settings_menu_divider
            8 -> R.layout.viewholder_settings_menu_textsizeslider
            else -> R.layout.viewholder_settings_menu_item
        }
    }

    override fun getViewHolder(view: View?, viewType: Int): RecyclerView.ViewHolder? {
        try {
            view?.let {
                return when (viewType) {
                    1 -> SettingsMenuButtonViewHolder(it, mItemClickListener)
                    // Toggle rows are built with a null click listener, unlike every other row
                    // type.
                    2 -> SettingsMenuToggleViewHolder(it, null)
                    3 -> SettingsMenuDebugViewHolder(it, mItemClickListener)
                    4 -> SettingsMenuTextViewHolder(it, mItemClickListener)
                    5 -> SettingsMenuEditTextViewHolder(it, mItemClickListener)
                    7 -> SettingsMenuDividerViewHolder(it, mItemClickListener)
                    8 -> SettingsMenuTextSizeSliderViewHolder(it, mItemClickListener).apply {
                        sliderHolders.add(this)
                        sliderHolders.trimToSize()
                    }
                    else -> SettingsMenuViewHolder(it, mItemClickListener)
                }
            }
            // A null view gives no holder; an exception while building one is printed and also
            // gives null.
            return null
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return null
    }

    override fun onAdapterDestroyed() {
        super.onAdapterDestroyed()
        try {
            // Each holder is reset before the list is cleared, so no slider keeps state after the
            // adapter is gone.
            if(sliderHolders.size > 0) {
                sliderHolders.forEach {
                    (it as SettingsMenuButtonViewHolder).reset()
                }
                sliderHolders.clear()
            }
        } catch (e : Throwable) {
            e.printStackTrace()
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as SettingsMenuButtonViewHolder
        try {
            items?.get(position)?.let {
                // For example, with showDividers on and 5 items, positions 0 to 3 are enabled and
                // position 4 is not.
                viewHolder.enabled = showDividers && position != itemCount -1
                viewHolder.bindDataToViewHolder(it, position)
                viewHolder.refreshViews()

                //Check for styling manager
                SdkManagerInstance.sdkManager?.readerManager?.stylingManager?.applyBackgroundColor(viewHolder.itemView, "reader_primary")
            }
        }catch (e: Throwable) {
            // Binding errors are reported instead of thrown, so one bad item does not stop the
            // rest of the list from binding.
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, this.javaClass.simpleName, e))
        }
    }

    /**
     * Checks run top to bottom, so the type string wins over isButton: a button item whose type is
     * "divider" gets 7, not 1. An item with no matching type, not a button, and with a null state
     * or empty state url gets 6. Everything else, including items that are not ToolbarItems, gets
     * 0.
     */
    override fun getItemViewType(position: Int): Int {
        try {
            val item = getItems()?.get(position)
            when {
                item is ToolbarItem && item.type == "editView" -> {
                    return 5
                }
                item is ToolbarItem && item.type == "textView" -> {
                    return 4
                }
                item is ToolbarItem && item.type == "debugDetails" -> {
                    return 3
                }
                item is ToolbarItem && item.type == "toggleItem" -> {
                    return 2
                }
                item is ToolbarItem && item.type == "divider" -> {
                    return 7
                }
                item is ToolbarItem && item.type == "textsizeslider" -> {
                    return 8
                }
                item is ToolbarItem && item.isButton == true -> {
                    return 1
                }
                item is ToolbarItem && TextUtils.isEmpty(item.currentConfigItemState?.url) -> {
                    return 6
                }
                else -> {
                    // This 0 is not returned here; control falls through to the return 0 below,
                    // which gives the same result.
                    0
                }
            }
        } catch (e: Throwable) {
          // A failed lookup, such as an out-of-range position, is printed and treated as type 0.
          e.printStackTrace()
        }
        return 0
    }
}
