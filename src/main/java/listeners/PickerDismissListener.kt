/*
 * The archive's date picker closed: nothing more to do (a picked date was handled by its OK).
 */
package listeners

import android.content.DialogInterface

class PickerDismissListener : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
    }
}
