/*
 * Formats and lays out the rows of an edition archive list. The constructor stores the primary and
 * secondary layouts in the base properties itemLayout and loadingLayout, and keeps optional
 * first-item and special-item layouts, where 0 means not set. getEditionText and
 * getEditionTimeStamp turn an edition's date, name or display name into display text: they parse
 * it with inputDateFormat, reformat it with outputDateFormat, and fall back to formatDate on the
 * SDK manager.
 * getItemViewType picks type 7 or 0 for the first row, and getLayout maps those back to the stored
 * layouts. Binding then applies the primary font, bold for the first row.
 */
package com.sollario.psreadersdkcontainer.adapter

import android.graphics.Typeface
import android.util.Log
import android.view.View
import androidx.core.content.res.ResourcesCompat
import com.sollario.psreadersdkcontainer.ui.fragment.publication.ReplicaPublicationFragmentDateCallbacks
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.readerui.component.adapter.ArchiveAdapter
import com.sollario.readerui.component.viewholder.ContentViewHolder
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.timessdk.sdk.SdkManager
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

open class ReplicaEditionArchiveAdapter(primaryLayout: Int,
                                   secondaryLayout: Int,
                                   val firstItemLayout: Int,
                                   val specialItemLayout: Int,
                                   listener: View.OnClickListener,
                                   secondListener: View.OnClickListener,
                                   callbacks: ReplicaPublicationFragmentDateCallbacks) : ArchiveAdapter(listener, secondListener, callbacks) {

    init {
        itemLayout = primaryLayout
        loadingLayout = secondaryLayout
    }

    /**
     * Parsing prefers date, then name, then display name, but the final SDK fallback prefers
     * display name, then name, then date.
     */
    override fun getEditionText(content: ReaderEdition): String? {
        var returnValue: String? = null
        var timeStr: String? = content.date
        if (timeStr == null) {
            timeStr = content.name
            if (timeStr == null) {
                timeStr = content.displayName
            }
        }
        try {
            //Given the date from the json, attempt to parse it in edition format into a date time object
            var eDate: Date? = null
            if (timeStr != null) {
                // For example, "22nd June - Morning" becomes "22nd June", and then "22 June"
                // before inputDateFormat parses it.
                val dt = timeStr.split(" - ")
                val datePart = dt[0]
                eDate = inputDateFormat?.parse(datePart.replace(Regex("(\\d)(th|nd|rd|st) "), "$1 "))
            }
            //check if we were able to parse
            if (eDate != null) {
                // A null parse result skips the catch block and goes straight to the SDK fallback.
                return outputDateFormat?.format(eDate)
            }
        } catch (ef: Throwable) {
            if (timeStr != null) {
                try {
                    // After inputDateFormat throws, a second input pattern from the string resources
                    // is tried on the full, unsplit text; a failure only logs a warning.
                    val defaultSdf: DateFormat = SimpleDateFormat(ReaderManagerInstance.getInstance().applicationContext.resources.getString(R.string.ps_dateFormat_editions_inputSecond), Locale.getDefault())
                    returnValue = outputDateFormat?.format(defaultSdf.parse(timeStr))
                    return returnValue
                } catch (dateE: Throwable) {
                    Log.w("PS_BasicContentAdapter", "Unable to parse [" + timeStr + "]")
                }
            }
            inputDateFormat = SimpleDateFormat(ReaderManagerInstance.getInstance().applicationContext.resources.getString(R.string.ps_dateFormat_editions_input), Locale.getDefault())
        }

        //Just attempt a final default set
        val sdkManager: SdkManager? = SdkManagerInstance.sdkManager
        if (sdkManager != null) {
            timeStr = (if (content.displayName != null) content.displayName else if (content.name != null) content.name else content.date)
            // returnValue stays null when there is no SDK manager.
            returnValue = sdkManager.formatDate(timeStr)
        }
        return returnValue
    }

    override fun getEditionTimeStamp(content: ReaderEdition): String? {
        // getEditionTimeStamp parses the display name first, without stripping ordinals, and
        // sends any failure or null result to formatDate.
        val timeStr: String? = if (content.displayName != null) content.displayName else if (content.name != null) content.name else content.date
        try {
            //Given the date from the json, attempt to parse it in edition format into a date time object
            val eDate: Date? = inputDateFormat?.parse(timeStr)
            if (eDate != null) {
                return outputDateFormat?.format(eDate)
            }
        } catch (t: Throwable) {
            //Fall through to the default formatting
        }
        //Try to produce more standardised feed with default data
        val sdkManager: SdkManager? = SdkManagerInstance.sdkManager
        return sdkManager?.formatDate(timeStr)
    }

    final override fun getItemViewType(position: Int): Int {
        //Handle top item differently
        if (position == 0) {
            //Use Special Layout?
            if (specialItemLayout != 0 && d == 0) {
                return 7
            } else if (firstItemLayout != 0) {
                //Use first Layout if one is set
                return 0
            }
        }
        return super.getItemViewType(position)
    }

    override fun getLayout(viewType: Int): Int {
        // Types 0 and 7 fall back to the base layout when their stored layout is 0.
        if (viewType == 0) {
            //First item Layout
            return if (firstItemLayout != 0) firstItemLayout else super.getLayout(viewType)
        } else if (viewType == 7) {
            //Special item layout
            return if (specialItemLayout != 0) specialItemLayout else super.getLayout(viewType)
        }
        //Default
        return super.getLayout(viewType)
    }

    /**
     * Open so that subclasses can change the style for each row.
     */
    open fun getTypefaceStyle(position: Int): Int {
        return if (position == 0) Typeface.BOLD else Typeface.NORMAL
    }

    final override fun onBindViewHolder(holder: ContentViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        try {
            // The font is loaded on every bind; a failure is only printed, so binding still
            // completes.
            val tf: Typeface? = ResourcesCompat.getFont(holder.itemView.context,
                    R.font.primary)
            holder.text?.setTypeface(tf, getTypefaceStyle(position))
            holder.timeStamp?.setTypeface(tf, getTypefaceStyle(position))
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}
