/*
 * The app's own player-event listener, by kind: 24, the Brightcove popover's events: each is
 * passed on as a custom action; playing shows the controls and hides them after their delay, a
 * pause or the end keeps them shown.
 */
package com.osano.mobile_sdk.ui.consent_variant

import com.brightcove.player.event.Event
import com.brightcove.player.event.EventListener
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentBrightcovePlayer

class PlayerEventListener(private val target: Any, private val kind: Int) : EventListener {
    override fun processEvent(event: Event) {
        when (kind) {
            24 -> {
                val fragment = target as FragmentBrightcovePlayer
                when (event.type) {
                    "didPlay" -> {
                        fragment.setControlsVisible(true)
                        fragment.autoHideControls()
                    }
                    "didPause", "completed" -> {
                        fragment.setControlsVisible(false)
                        fragment.videoView?.brightcoveMediaController?.show()
                    }
                }
                fragment.sendCustomAction(event.type)
            }
        }
    }
}
