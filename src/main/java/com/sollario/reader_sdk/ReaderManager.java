/*
 * The reader SDK's central manager: holds the application, the current activity and the managers
 * (actions, styling), initialises them once, and reports errors for every part of the app.
 */
package com.sollario.reader_sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import com.sollario.reader_sdk.activity.reader.ReaderContainerActivity;
import com.sollario.reader_sdk.component.action.PSActionManager;
import com.sollario.reader_sdk.component.bookmarks.PSBookmarkManager;
import com.sollario.reader_sdk.component.callbacks.EditionCallback;
import com.sollario.reader_sdk.component.callbacks.IContentCallback;
import com.sollario.reader_sdk.component.config.PSConfigManager;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.content.PSContentManager;
import com.sollario.reader_sdk.component.downloads2.IEndpointManager;
import com.sollario.reader_sdk.component.downloads2.PSEndpointManager;
import com.sollario.reader_sdk.component.listener.Listeners;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.security.PSSecurityManager;
import com.sollario.reader_sdk.component.sharing.PSSharingManager;
import com.sollario.reader_sdk.component.courier.PSCourierManager;
import com.sollario.reader_sdk.component.embedding.PSEmbeddingManager;
import com.sollario.reader_sdk.component.images.PSImageManager;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.styling.IStylingManager;
import com.sollario.reader_sdk.component.styling.PSStylingManager;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.util.Consts;
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R;
import com.sollario.reader_sdk.component.downloads2.cache.PSCacheManager;
import com.sollario.reader_sdk.component.downloads2.path.PSPathManager;
import com.sollario.reader_sdk.component.parser.PSParserManager;
import com.sollario.timessdk.sdk.manager.SdkEditionManager;

public class ReaderManager implements IReaderManager {
    public static final String TAG = "PS_ReaderManager";

    private final Application mApplication;
    private Activity mActivity;
    private PSActionManager mActionManager;
    private IStylingManager mStylingManager;
    private PSConfigManager mConfigManager;
    private IEndpointManager mEndpointManager;
    private PSContentManager mContentManager;
    private PSBookmarkManager mBookmarkManager;
    private PSSecurityManager mSecurityManager;
    private final PSSharingManager mSharingManager = new PSSharingManager();
    private final PSCourierManager mCourierManager = new PSCourierManager();
    private final PSEmbeddingManager mEmbeddingManager = new PSEmbeddingManager();
    private SdkEditionManager mEditionManager;
    private PSParserManager mParserManager;
    private PSPathManager mPathManager;
    private PSCacheManager mCacheManager;
    private volatile boolean mInitialized;
    private final boolean mUseSingleReaderInstance = true;
    /** The edition loaded for an EditionCallback and the options it was asked with. */
    private String mPendingGuid;
    private ContentOptions mPendingOptions;
    private PSImageManager mImageManager;

    public ReaderManager(Application application) {
        mApplication = application;
    }

    /**
     * Creates the managers, then finishes starting off the main thread and tells the listener on
     * it whether the manager came up.
     */
    public void init(Activity activity, final Listeners.SimpleResult listener) {
        mActivity = activity;
        mActionManager = new PSActionManager();
        mStylingManager = new PSStylingManager(mApplication);
        mConfigManager = new PSConfigManager(mApplication);
        mEndpointManager = new PSEndpointManager(mApplication);
        mContentManager = new PSContentManager(mApplication, mEndpointManager);
        mBookmarkManager = new PSBookmarkManager(mContentManager);
        mSecurityManager = new PSSecurityManager(mContentManager, mApplication.getString(R.string.ps_urls_account));
        mSecurityManager.refresh(null);
        mImageManager = new PSImageManager(mApplication, mContentManager.getRequestQueue());
        mEditionManager = new SdkEditionManager(mApplication, mContentManager);
        mParserManager = new PSParserManager();
        mPathManager = new PSPathManager(mApplication);
        mCacheManager = new PSCacheManager();
        final ReaderManager manager = this;
        PSThreadManager.getInstance().submit(() -> {
            try {
                onInit();
                mInitialized = true;
            } catch (Throwable e) {
                reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
            }
            PSThreadManager.getInstance().submitOnUiThread(new ActionRunnable(1, manager, listener));
        });
    }

    /** The slow part of starting, run off the main thread; subclasses load what they need here. */
    protected void onInit() throws Exception {
    }

    /** Whether the app shows its night (dark) theme now. */
    public boolean isDarkMode() {
        return (getApplicationContext().getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    @Override
    public Context getApplicationContext() {
        return mApplication;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    @Override
    public PSActionManager getActionManager() {
        return mActionManager;
    }

    @Override
    public IStylingManager getStylingManager() {
        return mStylingManager;
    }

    public PSConfigManager getConfigManager() {
        return mConfigManager;
    }

    public IEndpointManager getEndpointManager() {
        return mEndpointManager;
    }

    public PSImageManager getImageManager() {
        return mImageManager;
    }

    @Override
    public IContentManager getContentManager() {
        return mContentManager;
    }

    public PSBookmarkManager getBookmarkManager() {
        return mBookmarkManager;
    }

    public PSSecurityManager getSecurityManager() {
        return mSecurityManager;
    }

    public PSSharingManager getSharingManager() {
        return mSharingManager;
    }

    public PSCourierManager getCourierManager() {
        return mCourierManager;
    }

    @Override
    public SdkEditionManager getEditionManager() {
        return mEditionManager;
    }

    public PSParserManager getParserManager() {
        return mParserManager;
    }

    public PSPathManager getPathManager() {
        return mPathManager;
    }

    public PSCacheManager getCacheManager() {
        return mCacheManager;
    }

    /**
     * Loads the edition (with its pages, into the local store) for the reader, opens it in the
     * reader when a context is given, then tells the callback; the options say where and with which
     * page the reader opens.
     */
    public void loadReader(Context context, String editionGuid, ContentOptions options, final IContentCallback<ReaderEdition> callback) {
        mContentManager.getEdition(editionGuid, options, (IContentManager.ContentCallback<ReaderEdition>) (edition, exception) -> {
            if (edition != null && context != null && callback instanceof EditionCallback) {
                // The callback opens the edition (UiHelper.openEdition); the reader opens it at
                // these options' page.
                mPendingGuid = editionGuid;
                mPendingOptions = options;
            } else if (edition != null && context != null) {
                openReader(context, edition, options);
            }
            if (callback == null) {
                return;
            }
            if (edition != null) {
                callback.complete(edition);
            } else {
                callback.errorLoading(exception);
            }
        });
    }

    public void loadReader(Context context, ReaderEdition edition, ContentOptions options, IContentCallback<ReaderEdition> callback) {
        // An edition made from a downloaded one carries its guid as its id (the library's downloads).
        loadReader(context, edition == null ? null : edition.getEditionGuid() != null ? edition.getEditionGuid() : edition.getId(), options, callback);
    }

    /**
     * Shows the edition in the reader screen open now (one reader for every edition), or starts
     * the reader screen (options.activityClass, else ReaderContainerActivity) with it.
     */
    private void openReader(Context context, ReaderEdition edition, ContentOptions options) {
        if (mPendingGuid != null && mPendingGuid.equals(edition.getEditionGuid()) && mPendingOptions != null
                && (options == null || (options.pageNum <= 0 && options.pageId == null))) {
            options = mPendingOptions;
        }
        mPendingGuid = null;
        ReaderContainerActivity running = ReaderContainerActivity.getRunningReader();
        if (running != null && mUseSingleReaderInstance && (options == null || options.activityClass == null
                || options.activityClass.isInstance(running))) {
            running.loadContent(edition, options, null);
            return;
        }
        Intent intent = ReaderContainerActivity.createIntent(context, edition.getEditionGuid(), options);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Brings the reader screen (which loadReader opened the edition in) to the front. */
    public void loadSDKReader(Activity activity) {
        ReaderContainerActivity running = ReaderContainerActivity.getRunningReader();
        if (activity != null && running != null && running != activity) {
            activity.startActivity(new Intent(activity, running.getClass()).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        }
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    /** Whether one reader is reused for every edition (an edition opens in the running reader). */
    public boolean getUseSingleReaderInstance() {
        return mUseSingleReaderInstance;
    }

    /** Logs an error of any part of the app with the throwable behind it. */
    public static void reportError(ContentException e) {
        if (e != null) {
            Log.e(TAG, e.getMessage(), e.getInternalException());
        }
    }

    /** Starts the app again from its launcher, dropping every screen open now. */
    public static void restartApp(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
        activity.finish();
    }

    /** Switches the app's night mode to the theme mode, then tells the listener. */
    public static void applyThemeMode(Consts.ThemeMode mode, Listeners.SimpleResult listener) {
        int nightMode = mode == Consts.ThemeMode.DARK ? AppCompatDelegate.MODE_NIGHT_YES
                : mode == Consts.ThemeMode.LIGHT ? AppCompatDelegate.MODE_NIGHT_NO
                : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        AppCompatDelegate.setDefaultNightMode(nightMode);
        if (listener != null) {
            listener.onResult(true);
        }
    }

    /** Tells the listener whether the manager came up. */
    public static void deliverResult(ReaderManager manager, Listeners.SimpleResult listener) {
        if (listener != null) {
            listener.onResult(manager != null && manager.isInitialized());
        }
    }

    public PSEmbeddingManager getEmbeddingManager() {
        return mEmbeddingManager;
    }

    /** The publication's name, from an edition of it kept in the local store (null when none is). */
    public String getPublicationNameFromGuid(String publicationGuid) {
        if (publicationGuid == null) {
            return null;
        }
        for (com.sollario.reader_sdk.component.content.ContentStore.EditionRow row : mContentManager.getStore().getEditions(publicationGuid, false, null)) {
            String name = mContentManager.parseEdition(com.google.gson.JsonParser.parseString(row.getJson()).getAsJsonObject()).getPublicationName();
            if (name != null) {
                return name;
            }
        }
        return null;
    }
}
