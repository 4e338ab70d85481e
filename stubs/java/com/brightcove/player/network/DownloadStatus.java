/*
 * Stand-in for the Brightcove player SDK's DownloadStatus: how far a video download has got.
 */
package com.brightcove.player.network;

public class DownloadStatus {
    public long bytesDownloaded;
    public long maxSize;
}
