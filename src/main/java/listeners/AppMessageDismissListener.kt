/*
 * Dismissal of an app message's popup window: the message is closed for good.
 */
package listeners

import android.widget.PopupWindow
import com.pushly.android.appmessages.AppMessagePresenter

class AppMessageDismissListener(private val presenter: AppMessagePresenter) : PopupWindow.OnDismissListener {
    override fun onDismiss() {
        presenter.destroy()
    }
}
