/*
 * Stand-in for the Brightcove player SDK's BaseVideoView, which no registry serves. It holds the
 * video set with add, plays it against the clock (start, pause, position, duration; "completed"
 * when the duration has run), tells its event emitter ("didSetVideo", "videoSizeKnown", "didPlay",
 * "didPause", "completed") and shows a play/pause control that a tap brings back.
 */
package com.brightcove.player.view;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.mediacontroller.BrightcoveMediaController;
import com.brightcove.player.model.Video;

import java.util.HashMap;
import java.util.Map;

public class BaseVideoView extends FrameLayout {
    private EventEmitter eventEmitter = new EventEmitter();
    private final TextView controls;
    private final BrightcoveMediaController mediaController;
    private final Runnable completion = this::complete;
    private Video video;
    private boolean playing;
    private long startedAt;
    private int position;

    public BaseVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        controls = new TextView(context);
        controls.setTextColor(Color.WHITE);
        controls.setTextSize(32);
        controls.setGravity(Gravity.CENTER);
        addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        controls.setOnClickListener(v -> {
            if (playing) pause(); else start();
        });
        mediaController = new BrightcoveMediaController(controls);
        setOnClickListener(v -> mediaController.show());
        updateControls();
    }

    public EventEmitter getEventEmitter() {
        return eventEmitter;
    }

    public void addListener(String type, EventListener listener) {
        eventEmitter.on(type, listener);
    }

    /** Drops every listener (a fresh emitter). */
    public void removeListeners() {
        eventEmitter.off();
        eventEmitter = new EventEmitter();
    }

    public BrightcoveMediaController getBrightcoveMediaController() {
        return mediaController;
    }

    public Video getCurrentVideo() {
        return video;
    }

    public void add(Video video) {
        if (video == null) return;
        this.video = video;
        position = 0;
        emit("didSetVideo");
        Map<String, Object> size = new HashMap<>();
        size.put("width", getWidth());
        size.put("height", getHeight());
        eventEmitter.emit("videoSizeKnown", size);
        updateControls();
    }

    public void start() {
        if (video == null || playing) return;
        playing = true;
        startedAt = SystemClock.uptimeMillis() - position;
        int left = getDuration() - position;
        if (getDuration() > 0) postDelayed(completion, Math.max(left, 0));
        emit("didPlay");
        updateControls();
        mediaController.show();
    }

    public void pause() {
        if (!playing) return;
        position = getCurrentPosition();
        playing = false;
        removeCallbacks(completion);
        emit("didPause");
        updateControls();
    }

    public void stopPlayback() {
        playing = false;
        position = 0;
        removeCallbacks(completion);
        updateControls();
    }

    /** Takes the video out of the player. */
    public void clear() {
        stopPlayback();
        video = null;
        updateControls();
    }

    public boolean isPlaying() {
        return playing;
    }

    public int getDuration() {
        return video == null ? 0 : video.getDuration();
    }

    public int getCurrentPosition() {
        if (!playing) return position;
        int elapsed = (int) (SystemClock.uptimeMillis() - startedAt);
        return getDuration() > 0 ? Math.min(elapsed, getDuration()) : elapsed;
    }

    private void complete() {
        position = getDuration();
        playing = false;
        emit("completed");
        updateControls();
    }

    private void emit(String type) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("video", video);
        eventEmitter.emit(type, properties);
    }

    private void updateControls() {
        controls.setText(video == null ? "" : playing ? "\u275A\u275A" : "\u25B6");
    }
}
