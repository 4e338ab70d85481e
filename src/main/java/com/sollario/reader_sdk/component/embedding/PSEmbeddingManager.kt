/*
 * Makes the views embedded in the reader's content: the lightbox video player (a
 * SimpleMediaPlayer) for a video media object; none when the object names no video.
 */
package com.sollario.reader_sdk.component.embedding

import android.content.Context
import android.view.View
import com.sollario.reader_sdk.component.`object`.content.MediaObject
import com.sollario.reader_sdk.widget.video.SimpleMediaPlayer

class PSEmbeddingManager {
    fun getLightboxVideoPlayerEmbed(context: Context?, mediaObject: MediaObject): View? {
        if (context == null || mediaObject.target.isEmpty()) {
            return null
        }
        return SimpleMediaPlayer(context, mediaObject.target)
    }
}
