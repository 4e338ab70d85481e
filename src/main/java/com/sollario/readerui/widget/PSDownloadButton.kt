/*
 * The download mark of an edition row: shows whether the edition is on the device; reset hides it
 * for a recycled row until the row's next edition is bound.
 */
package com.sollario.readerui.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

class PSDownloadButton(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    fun setDownloaded(downloaded: Boolean) {
        setImageResource(if (downloaded) R.drawable.ps_download_done else R.drawable.ps_download)
        visibility = VISIBLE
    }

    fun reset() {
        setImageDrawable(null)
        visibility = GONE
    }
}
