/*
 * Deferred work of the Brightcove popover, by kind: 0 the video is about to load, so its poster
 * gives way to the player; 1 the player's controls hide after their delay.
 */
package runnables

import android.view.View
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentBrightcovePlayer

class PlaybackRunnable(private val fragment: FragmentBrightcovePlayer, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                fragment.thumbnailView?.visibility = View.GONE
                fragment.videoView?.visibility = View.VISIBLE
            }
            else -> fragment.videoView?.brightcoveMediaController?.hide()
        }
    }
}
