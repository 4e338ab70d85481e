/*
 * What the reader's parts may ask of the reader manager: the application and the managers.
 */
package com.sollario.reader_sdk;

import android.content.Context;

import com.sollario.reader_sdk.component.action.PSActionManager;
import com.sollario.reader_sdk.component.styling.IStylingManager;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.downloads2.IEndpointManager;
import com.sollario.timessdk.sdk.manager.SdkEditionManager;

public interface IReaderManager {
    Context getApplicationContext();

    PSActionManager getActionManager();

    IStylingManager getStylingManager();

    IContentManager getContentManager();

    IEndpointManager getEndpointManager();

    SdkEditionManager getEditionManager();
}
