/*
 * Work the archive screen (PSArchiveActivity) posts to its UI thread, by kind: 0 sets the grid's
 * columns again (after a rotation), 1 shows the editions now held.
 */
package handlers

import com.sollario.readerui.activity.PSArchiveActivity

class ActivityRunnable(private val target: Any?, private val kind: Int) : Runnable {
    override fun run() {
        val activity = target as PSArchiveActivity
        when (kind) {
            0 -> activity.updateGridColumns()
            1 -> activity.refreshArchive()
        }
    }
}
