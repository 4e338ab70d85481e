/*
 * Bookmark row holder that also finds a popup title. Its init is final, so no subclass can change
 * the lookup order.
 */
package com.sollario.readerui.component.viewholder

import android.view.View
import android.widget.TextView

import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

open class PopupViewHolder(view: View, clickListener: View.OnClickListener?) : BookmarkViewHolder(view, clickListener){

    var popupTitle: TextView? = null

    final override fun init(v: View) {
        super.init(v)
        popupTitle = v.findViewById(R.id.ps_item_popupTitle)
    }
}
