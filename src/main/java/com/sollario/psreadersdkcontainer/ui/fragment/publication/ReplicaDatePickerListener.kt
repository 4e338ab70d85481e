/*
 * Handles the date control on archive rows for ReplicaPublicationFragment. A request for today
 * only refreshes the fragment, and any other click opens a single-date Material date picker in the
 * fragment's child fragment manager. The picker starts at the fragment's timestamp, falling back
 * to today from MaterialDatePicker.todayInUtcMilliseconds(). archiveDateLimit is passed into the calendar
 * constraints only when it is non-null.
 */
package com.sollario.psreadersdkcontainer.ui.fragment.publication

import android.widget.TextView
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener
import com.sollario.reader_sdk.component.embedding.ArchiveEmbeddingFactory
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.readerui.component.NewsstandManager
import com.sollario.readerui.component.viewholder.ContentViewHolder
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R
import listeners.PickerCancelListener
import listeners.PickerDismissListener
import listeners.PositiveClickListener

internal class ReplicaDatePickerListener(val fragment: ReplicaPublicationFragment) : ContentViewHolder.DatePickerClickListener {

    override fun onDateClicked(view: TextView?, returnToday: Boolean) {
        // Returns early, so no picker opens.
        if (returnToday) {
            fragment.timestamp = null
            fragment.newsstandManager?.date = null
            fragment.refreshContent()
            return
        }
        try {
            val endDate = fragment.newsstandManager?.archiveDateLimit
            val startDate = MaterialDatePicker.todayInUtcMilliseconds()
            val timestamp = fragment.timestamp ?: startDate

            val constraints = CalendarConstraints.Builder()
            constraints.setEnd(startDate)
            if (endDate != null) {
                constraints.setStart(endDate)
            }

            val pickerBuilder = MaterialDatePicker.Builder.datePicker()
            pickerBuilder.setSelection(timestamp)
            pickerBuilder.setTitleText("Select date")
            pickerBuilder.setTheme(R.style.ThemeMaterialCalendar)
            pickerBuilder.setCalendarConstraints(constraints.build())
            val mdp = pickerBuilder.build()

            mdp.apply {
                // The confirmed selection goes to PositiveClickListener.onDateSelected, along with
                // the fragment and the clicked view.
                addOnPositiveButtonClickListener(MaterialPickerOnPositiveButtonClickListener(PositiveClickListener(0, fragment, view)::onDateSelected))
                addOnNegativeButtonClickListener(ArchiveEmbeddingFactory(5))
                addOnCancelListener(PickerCancelListener())
                addOnDismissListener(PickerDismissListener())
            }.show(fragment.childFragmentManager, "archive_datepicker")
        } catch (e: Exception) {
            // Any exception while building or showing the picker is reported with the fragment's
            // class name, instead of escaping the click handler.
            NewsstandManager.reportError(ContentException(ContentException.Reason.EXCEPTION,  fragment.javaClass.simpleName, e))
        }
    }
}
