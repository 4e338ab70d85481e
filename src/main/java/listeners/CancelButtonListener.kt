/*
 * The cancel/OK button of a dialog that only closes it, by kind: 8 the offline-video error of the
 * Brightcove popover, 9 the archive's month picker.
 */
package listeners

import android.content.DialogInterface

class CancelButtonListener(private val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            8 -> dialog?.dismiss()
            else -> dialog?.cancel()
        }
    }
}
