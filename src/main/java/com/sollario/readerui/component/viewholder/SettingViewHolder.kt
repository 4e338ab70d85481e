/*
 * Holds the views of a settings row, such as title, description, icons, toggle switch and custom
 * text. The base class is given the row view and click listener. The lookups run in the final init
 * override, after the base setup.
 */
package com.sollario.readerui.component.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.viewholders.BaseRecyclerViewVH
import com.sollario.readerui.component.NewsstandManager
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

open class SettingViewHolder : BaseRecyclerViewVH {
    var title: TextView? = null
    var description: TextView? = null
    var icon: ImageView? = null
    var nextIcon: ImageView? = null
    var toggleSwitch: SwitchCompat? = null
    var customText: TextView? = null

    constructor(view: View, clickListener: View.OnClickListener?) : super(view, clickListener)

    /**
     * Final, so every settings row finds the same set of views. Any that are missing in the layout
     * stay null.
     */
    final override fun init(itemView: View) {
        super.init(itemView)

        // A failed lookup is logged, not thrown. Views found before the failure keep their values
        // and the rest stay null.
        try {
            icon = itemView.findViewById(R.id.ps_settings_icon)
            title = itemView.findViewById(R.id.ps_settings_title)
            description = itemView.findViewById(R.id.ps_settings_desc)
            nextIcon = itemView.findViewById(R.id.ps_settings_nextIcon)
            toggleSwitch = itemView.findViewById(R.id.ps_settings_toggleSwitch)
            customText = itemView.findViewById(R.id.ps_settings_customText)
        } catch (ex: Throwable) {
            NewsstandManager.logException(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    "SettingViewHolder"
                ).apply { setInternalException(ex) })
        }
    }
}
