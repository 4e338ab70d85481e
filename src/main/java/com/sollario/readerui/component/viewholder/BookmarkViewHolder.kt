/*
 * Extends the download row holder by also looking up the share button whenever the inherited init
 * runs over the row view.
 */
package com.sollario.readerui.component.viewholder

import android.view.View
import android.widget.ImageView

import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

open class BookmarkViewHolder(itemView: View, clickListener: View.OnClickListener?) : DownloadViewHolder(itemView, clickListener){

    var shareButton: ImageView? = null

    override fun init(v: View) {
        super.init(v)
        shareButton = v.findViewById(R.id.ps_item_shareButton)
    }
}
