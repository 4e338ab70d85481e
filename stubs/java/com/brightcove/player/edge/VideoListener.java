/*
 * Stand-in for the Brightcove player SDK's VideoListener: told of the video the catalog found, or
 * why none was.
 */
package com.brightcove.player.edge;

import com.brightcove.player.model.Video;

public abstract class VideoListener {
    public abstract void onVideo(Video video);

    public void onError(String error) {
    }
}
