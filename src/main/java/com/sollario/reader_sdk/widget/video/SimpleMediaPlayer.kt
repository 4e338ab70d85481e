/*
 * A plain video player view for a video shown over the reader (a lightbox): it plays the video at
 * the url given with the platform's player and its media controls (play/pause, seek). The
 * controls can put it full screen; onDestroy stops the playback.
 */
package com.sollario.reader_sdk.widget.video

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.VideoView

class SimpleMediaPlayer(context: Context, url: String) : FrameLayout(context) {

    /** The controls of the player: play/pause, seek, and the full-screen state. */
    inner class MediaControls : MediaController(context) {
        fun setFullscreenStatus(fullscreen: Boolean) {
            layoutParams = (layoutParams ?: LayoutParams(0, 0)).also {
                it.width = if (fullscreen) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
                it.height = if (fullscreen) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }
    }

    val videoView = VideoView(context)
    var mediaPlayer: MediaPlayer? = null
    var mediaControls: MediaControls? = MediaControls()

    init {
        setBackgroundColor(0xFF000000.toInt())
        addView(videoView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        mediaControls?.setAnchorView(videoView)
        videoView.setMediaController(mediaControls)
        videoView.setOnPreparedListener { player ->
            mediaPlayer = player
            player.start()
        }
        videoView.setVideoURI(Uri.parse(url))
    }

    fun onDestroy() {
        videoView.stopPlayback()
        mediaPlayer = null
    }
}
