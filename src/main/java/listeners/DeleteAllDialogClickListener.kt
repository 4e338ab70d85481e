/*
 * A dialog button listener whose kind picks what it does with its target: 6, Cancel of the
 * restart-first dialog of a settings switch (a SwitchCompat), puts the switch back as it was.
 */
package listeners

import android.content.DialogInterface
import androidx.appcompat.widget.SwitchCompat

class DeleteAllDialogClickListener(@JvmField val target: Any?, @JvmField val kind: Int) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            6 -> (target as? SwitchCompat)?.let { it.isChecked = !it.isChecked }
        }
    }
}
