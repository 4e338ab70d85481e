/*
 * Adds a content-title lookup to the content row holder, run after all of the base view lookups
 * are done.
 */
package com.sollario.readerui.component.viewholder

import android.view.View
import android.widget.TextView

import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

open class DownloadViewHolder(view: View, clickListener: View.OnClickListener?) : ContentViewHolder(view, clickListener){

    var contentTitle: TextView? = null

    override fun init(v: View) {
        super.init(v)
        contentTitle = v.findViewById(R.id.ps_item_contentTitle)
    }
}
