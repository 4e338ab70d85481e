/*
 * The archive's date picker was cancelled: the list stays as it is.
 */
package listeners

import android.content.DialogInterface

class PickerCancelListener : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
    }
}
