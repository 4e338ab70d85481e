/*
 * The archive's month/year picker changed, by kind: 1, the archive screen (readerui
 * PSArchiveActivity) keeps the picked year, month and day in its calendar until OK.
 */
package com.sollario.psreadersdk.activity.archive

import android.widget.DatePicker
import java.util.Calendar

class DatePickerChangeListener(private val target: Any?, private val kind: Int) : DatePicker.OnDateChangedListener {
    override fun onDateChanged(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        when (kind) {
            1 -> (target as com.sollario.readerui.activity.PSArchiveActivity).calendar.apply {
                set(Calendar.YEAR, year)
                set(Calendar.MONTH, monthOfYear)
                set(Calendar.DAY_OF_MONTH, dayOfMonth)
            }
        }
    }
}
