/*
 * The old-article popover's buttons, by kind: 0 close (the host's close callback or listener),
 * 1 update (the listener is told the edition; the reader activity, which has no listener, reloads
 * the popover's edition on its back press).
 */
package clicklisteners

import android.view.View
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentOldArticle

class OldArticleClickListener(private val fragment: FragmentOldArticle, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            0 -> {
                fragment.delegate?.onClosePopup()
                (fragment.listener as? FragmentOldArticle.Listener)?.onDismiss()
            }
            else -> if (fragment.listener != null) fragment.notifyListener() else fragment.activity?.onBackPressed()
        }
    }
}
