/*
 * A date picked in an archive's date picker, by kind: 0, the replica archive
 * (ReplicaPublicationFragment) lists the editions on or before that day and its date label shows it.
 */
package listeners

import android.widget.TextView
import com.sollario.psreadersdkcontainer.ui.fragment.publication.ReplicaPublicationFragment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class PositiveClickListener(private val kind: Int, private val target: Any?, private val view: TextView?) {

    fun onDateSelected(selection: Long?) {
        when (kind) {
            0 -> {
                val fragment = target as ReplicaPublicationFragment
                selection ?: return
                // The picker's selection is midnight UTC of the picked day.
                val utc = { pattern: String -> SimpleDateFormat(pattern, Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") } }
                fragment.timestamp = selection
                fragment.newsstandManager?.date = utc("dd/MM/yy").format(Date(selection))
                view?.text = utc("d MMMM yyyy").format(Date(selection))
                fragment.refreshContent()
            }
        }
    }
}
