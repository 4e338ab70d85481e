/*
 * The SDK's edition manager: the reader's edition manager (downloads and removes editions in the
 * local store) as the template SDK holds it.
 */
package com.sollario.timessdk.sdk.manager

import android.app.Application
import com.sollario.reader_sdk.component.content.PSContentManager
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager

class SdkEditionManager(application: Application, contentManager: PSContentManager) : PSEditionManager(application, contentManager)
