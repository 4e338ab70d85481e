/*
 * The archive's month/year dialog buttons (PSArchiveActivity), by kind: 0 Clear forgets the picked
 * month and lists all editions again; 1 OK lists the editions up to the picked date when it changed.
 */
package handlers

import android.content.DialogInterface
import com.sollario.readerui.activity.PSArchiveActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The target must be a PSArchiveActivity or the cast throws; kind 0 is Clear and kind 1 is OK.
 */
class DatePickerDialogListener(private val target: Any?, private val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val activity = target as PSArchiveActivity
        val cal = activity.calendar
        when (kind) {
            0 -> {
                // -1 marks that no date is picked, so the next OK always counts as a change.
                activity.selectedYear = -1
                activity.selectedMonth = -1
                activity.selectedDay = -1
                // The shared calendar and the picker go back to today, so the dialog reopens
                // there.
                cal.timeInMillis = System.currentTimeMillis()
                activity.datePicker?.updateDate(cal[Calendar.YEAR], cal[Calendar.MONTH], cal[Calendar.DAY_OF_MONTH])
                activity.selectedDate = null
                activity.loadArchive(activity.publicationGuid)
            }
            1 -> {
                val year = cal[Calendar.YEAR]
                val month = cal[Calendar.MONTH]
                val day = cal[Calendar.DAY_OF_MONTH]
                // An unchanged date skips the reload, so pressing OK twice on the same day loads
                // once.
                if (year != activity.selectedYear || month != activity.selectedMonth || day != activity.selectedDay) {
                    activity.selectedYear = year
                    activity.selectedMonth = month
                    activity.selectedDay = day
                    // For example, 30 November 2026 gives "30/11/26"; Locale.ENGLISH keeps the
                    // digits ASCII.
                    activity.selectedDate = SimpleDateFormat("dd/MM/yy", Locale.ENGLISH).format(cal.time)
                    activity.loadArchive(activity.publicationGuid)
                }
            }
        }
        // Both buttons close the dialog after their work, including an OK that changed nothing.
        dialog?.dismiss()
    }
}
