/*
 * The app's own runnable, by kind: 9 shows an app message's popup window over the activity's
 * content at the gravity worked out for it, unless the activity is already going.
 */
package androidx.profileinstaller

import android.app.Activity
import android.view.View
import android.widget.PopupWindow

class ShowPopupRunnable(private val window: PopupWindow, private val activity: Activity, private val gravity: Int, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            9 -> if (!activity.isFinishing) {
                window.showAtLocation(activity.findViewById<View>(android.R.id.content).rootView, gravity, 0, 0)
            }
        }
    }
}
