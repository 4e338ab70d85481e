/*
 * Holds the reader's screen configuration: read from the app's assets/reader_config.json when the
 * reader manager starts, replaced by setConfig (a config the content manager delivers). Also keeps
 * the reader's runtime switches: native sharing and the bars' auto-hide delay.
 */
package com.sollario.reader_sdk.component.config;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.config.IConfigItem;
import com.sollario.reader_sdk.component.object.config.IConfigNavigationBar;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.config.PSConfigItem;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBar;
import com.sollario.reader_sdk.component.object.content.ContentException;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class PSConfigManager {
    public static final String TAG = "PS_ConfigManager";
    public static final String CONFIG_ASSET = "reader_config.json";

    private PSConfig mConfig;
    private boolean mNativeShareDisabled;
    private int mReaderAutoHideNavBars;

    public PSConfigManager(Context context) {
        try (Reader reader = new InputStreamReader(context.getAssets().open(CONFIG_ASSET), StandardCharsets.UTF_8)) {
            mConfig = parse(reader);
        } catch (Exception e) {
            ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    /** Reads a config; its bars and items become the config file's own classes. */
    public static PSConfig parse(Reader json) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(IConfigNavigationBar.class, (JsonDeserializer<IConfigNavigationBar>)
                        (element, type, context) -> context.deserialize(element, PSConfigNavigationBar.class))
                .registerTypeAdapter(IConfigItem.class, (JsonDeserializer<IConfigItem>)
                        (element, type, context) -> context.deserialize(element, PSConfigItem.class))
                .create();
        return gson.fromJson(json, PSConfig.class);
    }

    public PSConfig getConfig() {
        return mConfig;
    }

    public void setConfig(PSConfig config) {
        mConfig = config;
    }

    /** The publication shown when a screen is opened without one. */
    public String getUniqueId() {
        return mConfig != null ? mConfig.uniqueId : null;
    }

    public String getPageBrowserPlaceholderImage() {
        return mConfig != null && mConfig.pageBrowser != null && mConfig.pageBrowser.settings != null
                ? mConfig.pageBrowser.settings.getPlaceholderImage() : null;
    }

    /** Turns the system share sheet off (true) or on (false) for the reader's sharing. */
    public void disableNativeShare(boolean disable) {
        mNativeShareDisabled = disable;
    }

    public boolean isNativeShareDisabled() {
        return mNativeShareDisabled;
    }


    /** The reader's setting for hiding its bars on its own; the template readers write -999. */
    public int getReaderAutoHideNavBars() {
        return mReaderAutoHideNavBars;
    }

    public void setReaderAutoHideNavBars(int value) {
        mReaderAutoHideNavBars = value;
    }
}
