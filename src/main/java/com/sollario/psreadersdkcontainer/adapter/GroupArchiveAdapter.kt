/*
 * A publication group's list: each sub-publication's newest edition, one row each; rows go to the
 * click listener (the row's position is in its R.id.tag_metaPosition tag).
 */
package com.sollario.psreadersdkcontainer.adapter

import android.view.View
import com.sollario.readerui.component.adapter.ArchiveAdapter
import com.sollario.readerui.component.viewholder.ContentViewHolder

class GroupArchiveAdapter(
    primaryLayout: Int,
    secondaryLayout: Int,
    val firstItemLayout: Int,
    val specialItemLayout: Int,
    listener: View.OnClickListener,
    secondListener: View.OnClickListener,
    callbacks: ContentViewHolder.DatePickerClickListener?
) : ArchiveAdapter(listener, secondListener, callbacks) {

    init {
        itemLayout = primaryLayout
        loadingLayout = secondaryLayout
    }
}
