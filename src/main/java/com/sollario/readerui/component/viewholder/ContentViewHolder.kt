/*
 * Base holder for content rows in the newsstand lists. Its init block sends the row view to the
 * overridable init, which finds the image, text, timestamp, download button and optional
 * date-picker controls, and subclasses add their own lookups after calling super.
 * recycleViewHolder undoes per-row state, so a reused holder starts clean. Any failure in lookup
 * or recycling is caught and reported through NewsstandManager.logException and is never thrown.
 */
package com.sollario.readerui.component.viewholder

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.viewholders.BaseRecyclerViewVH
import com.sollario.readerui.component.NewsstandManager
import com.sollario.readerui.widget.PSDownloadButton
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

open class ContentViewHolder : BaseRecyclerViewVH {
    var image: ImageView? = null
    var text: TextView? = null
    var timeStamp: TextView? = null
    var downloadButton: PSDownloadButton? = null
    var datePicker: View? = null
    var datePickerButton1: ViewGroup? = null
    var datePickerButton1Icon: ImageView? = null
    var datePickerButton1Text: TextView? = null
    var datePickerButton2: TextView? = null
    var datePickerClearButton: ImageView? = null

    /**
     * Runs after the property initializers above, so the views found here are not overwritten with
     * null.
     */
    init {
        init(itemView)
    }

    constructor(itemView: View, clickListener: View.OnClickListener?) : super(itemView, clickListener)

    /**
     * Clears the meta-position tag, cancels any image load still pending for this row, and resets
     * the download button, so a reused row doesn't show an old image or download state.
     */
    final override fun recycleViewHolder() {
        super.recycleViewHolder()

        try {

            itemView.setTag(R.id.tag_metaPosition, null)

            image?.let {
                val cachedUrl = it.getTag(R.id.tag_imageUrl)
                // A missing, non-String or empty tag means no load was started, so there is
                // nothing to cancel.
                if (cachedUrl is String && cachedUrl.length > 0) {
                    ReaderManagerInstance.getInstance().contentManager.cancel(cachedUrl)
                }
                // The tag is cleared even when no cancel was made, so the next recycle cannot
                // cancel the same URL again.
                it.setTag(R.id.tag_imageUrl, null)
            }

            downloadButton?.reset()

        } catch (ex: Throwable) {
            NewsstandManager.logException(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    "ContentViewHolder"
                ).apply { setInternalException(ex) })
        }
    }

    override fun init(v: View) {
        // The base setup gets the holder's own itemView, while the lookups below search the view
        // passed in as v.
        super.init(itemView)
        try {
            image = v.findViewById(R.id.imageView)
            text = v.findViewById(R.id.textView)
            timeStamp = v.findViewById(R.id.timeStamp)
            downloadButton = v.findViewById(R.id.ps_item_downloadButton)
            // This id comes from the readerui library's R class, not the app's.
            datePicker = v.findViewById(com.sollario.readerui.R.id.date_picker)
            // When a layout has no date picker, this and the other picker lookups stay null and do
            // not throw.
            datePickerButton1 = datePicker?.findViewById(R.id.date_picker_btn_1)
            datePickerButton1Icon = datePickerButton1?.findViewById(R.id.date_picker_btn_1_icon)
            datePickerButton1Text = datePickerButton1?.findViewById(R.id.date_picker_btn_1_text)
            datePickerButton2 = datePicker?.findViewById(R.id.date_picker_btn_2)
            datePickerClearButton = datePicker?.findViewById(R.id.date_picker_btn_clear)
        } catch (ex: Throwable) {
            NewsstandManager.logException(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    "ContentViewHolder"
                ).apply { setInternalException(ex) })
        }
    }

    /**
     * Callback for a tap on a date label, with a flag for direction.
     */
    interface DatePickerClickListener {
        fun onDateClicked(textView: TextView?, up: Boolean)
    }
}
