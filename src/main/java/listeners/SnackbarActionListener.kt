/*
 * A snackbar's action button, by kind: 2, the archive's "not connected" OK, closes the snackbar.
 */
package listeners

import android.view.View
import com.google.android.material.snackbar.Snackbar

class SnackbarActionListener(private val snackbar: Snackbar, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            2 -> snackbar.dismiss()
        }
    }
}
