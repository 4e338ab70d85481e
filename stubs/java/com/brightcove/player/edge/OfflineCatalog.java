/*
 * Stand-in for the Brightcove player SDK's OfflineCatalog, which no registry serves. The real
 * catalog asks the Playback API for a video; this one finds the video by id in the content the
 * app already holds (the reader's content store, pages saved as JSON), off the main thread, and
 * gives it to the listener on the main thread (onError when it is not there). The download
 * settings and listeners are kept; nothing is downloaded.
 */
package com.brightcove.player.edge;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.Video;
import com.brightcove.player.offline.MediaDownloadable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OfflineCatalog {
    private final Context context;
    private final String accountId;
    private final List<MediaDownloadable.DownloadEventListener> downloadListeners = new ArrayList<>();
    private boolean mobileDownloadAllowed;
    private boolean meteredDownloadAllowed;
    private boolean roamingDownloadAllowed;

    public static class Builder {
        private final Context context;
        private final String accountId;

        public Builder(Context context, EventEmitter emitter, String accountId) {
            this.context = context;
            this.accountId = accountId;
        }

        /**
         * The policy key is ignored here; the real builder sends it with its Playback API
         * requests, which this stub never makes.
         */
        public Builder setPolicy(String policy) {
            return this;
        }

        /**
         * The base URL is ignored too, where the real builder sends its requests there.
         */
        public Builder setBaseURL(String baseUrl) {
            return this;
        }

        public OfflineCatalog build() {
            return new OfflineCatalog(context, accountId);
        }
    }

    private OfflineCatalog(Context context, String accountId) {
        this.context = context;
        this.accountId = accountId;
    }

    public void setMobileDownloadAllowed(boolean allowed) {
        mobileDownloadAllowed = allowed;
    }

    public void setMeteredDownloadAllowed(boolean allowed) {
        meteredDownloadAllowed = allowed;
    }

    public void setRoamingDownloadAllowed(boolean allowed) {
        roamingDownloadAllowed = allowed;
    }

    public void addDownloadEventListener(MediaDownloadable.DownloadEventListener listener) {
        downloadListeners.add(listener);
    }

    public void removeDownloadEventListener(MediaDownloadable.DownloadEventListener listener) {
        downloadListeners.remove(listener);
    }

    public void findVideoByID(final String videoId, final VideoListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Video found = null;
            try {
                found = lookUp(videoId);
            } catch (Exception ignored) {
            }
            final Video video = found;
            main.post(() -> {
                if (video != null) listener.onVideo(video);
                else listener.onError("Video not found: " + videoId);
            });
        }).start();
    }

    private Video lookUp(String videoId) throws Exception {
        File file = context.getDatabasePath("reader_content.db");
        if (!file.exists()) return null;
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT json FROM pages WHERE json LIKE ?", new String[]{"%" + videoId + "%"})) {
            while (c.moveToNext()) {
                JSONObject video = find(new JSONObject(c.getString(0)), videoId);
                if (video != null) {
                    Map<String, Object> properties = new HashMap<>();
                    properties.put("id", videoId);
                    properties.put("accountId", accountId);
                    properties.put("name", video.optString("videoCaption"));
                    properties.put("poster", video.optString("videoImageUrl"));
                    if (video.has("duration")) properties.put("duration", video.optInt("duration"));
                    return new Video(properties);
                }
            }
        }
        return null;
    }

    /** The object in the tree whose "videoId" is the id. */
    private static JSONObject find(Object node, String videoId) {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            if (videoId.equals(object.optString("videoId", null))) return object;
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                JSONObject found = find(object.opt(keys.next()), videoId);
                if (found != null) return found;
            }
        } else if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                JSONObject found = find(array.opt(i), videoId);
                if (found != null) return found;
            }
        }
        return null;
    }
}
