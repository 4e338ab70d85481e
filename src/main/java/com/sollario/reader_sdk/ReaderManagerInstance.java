/*
 * Holds the one reader manager of the app. init installs a manager (a subclass such as the
 * newsstand's) and starts it; getInstance returns it, or null before the first init.
 */
package com.sollario.reader_sdk;

import android.app.Activity;

import com.sollario.reader_sdk.component.listener.Listeners;

public final class ReaderManagerInstance {
    private static ReaderManager sInstance;

    private ReaderManagerInstance() {
    }

    public static ReaderManager getInstance() {
        return sInstance;
    }

    public static void init(ReaderManager manager, Activity activity, Listeners.SimpleResult listener) {
        sInstance = manager;
        manager.init(activity, listener);
    }
}
