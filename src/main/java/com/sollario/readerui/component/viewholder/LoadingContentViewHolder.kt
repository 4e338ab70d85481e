/*
 * Content row holder that also finds a touch-blocker view and a progress spinner, and sends taps
 * on the blocker to a separate listener.
 */
package com.sollario.readerui.component.viewholder

import android.view.View
import android.widget.ProgressBar

import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

class LoadingContentViewHolder(itemView: View, clickListener: View.OnClickListener, val touchBlockerListener: View.OnClickListener?)
    : ContentViewHolder(itemView, clickListener) {

    var touchBlocker: View? = null

    init {
        // init() runs from the base constructor, before touchBlockerListener is assigned and
        // before touchBlocker's initializer sets it back to null, so the blocker is found again.
        touchBlocker = itemView.findViewById(R.id.ps_item_touchBlocker)
        touchBlocker?.setOnClickListener(touchBlockerListener)
    }

    override fun init(v: View) {
        super.init(v)
        touchBlocker = v.findViewById(R.id.ps_item_touchBlocker)
        // When the base constructor calls this, the listener field is not yet set, so the init
        // block above attaches the listener again.
        touchBlocker?.setOnClickListener(touchBlockerListener)
        v.findViewById<ProgressBar>(R.id.ps_item_progressSpinner)
    }
}
