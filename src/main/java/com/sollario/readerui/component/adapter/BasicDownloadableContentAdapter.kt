/*
 * Content adapter whose editions can be downloaded: each row's download mark shows whether its
 * edition is on the device, and an edition part-way through its download (some of its pages on
 * the device, not all) gets the loading layout. When a rebind finds such an edition fully
 * downloaded, onDownloadComplete is told.
 */
package com.sollario.readerui.component.adapter

import android.view.View
import com.sollario.reader_sdk.component.`object`.content.IContent
import com.sollario.reader_sdk.component.`object`.content.PageCollection
import com.sollario.readerui.component.viewholder.ContentViewHolder

open class BasicDownloadableContentAdapter(clickListener: View.OnClickListener?, touchBlockerListener: View.OnClickListener?) :
    BasicContentAdapter(clickListener, touchBlockerListener) {

    var onDownloadComplete: ((IContent?) -> Unit)? = null
    private val downloading = HashSet<String>()

    override fun isLoading(item: IContent?): Boolean =
        item is PageCollection && !item.isDownloaded && item.pages?.any { it?.isDownloaded == true } == true

    override fun onBindViewHolder(holder: ContentViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val item = getItem(position) as? PageCollection ?: return
        holder.downloadButton?.setDownloaded(item.isDownloaded)
        val key = item.editionGuid ?: item.id ?: return
        if (isLoading(item)) {
            downloading.add(key)
        } else if (downloading.remove(key) && item.isDownloaded) {
            onDownloadComplete?.invoke(item)
        }
    }
}
