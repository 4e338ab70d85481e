/*
 * The reader config's resources are cached: the home screen then loads the remote config for its
 * app code, and callback gets it (null when it failed).
 */
package com.sollario.psreadersdkcontainer.ui.fragment.tab

import com.sollario.CustomSollaRioEditionFragment
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.IContent
import com.tgam.ConfigLoadCallback

class ConfigResourcesCallback(
    private val fragment: CustomSollaRioEditionFragment,
    private val callback: ConfigLoadCallback
) : IContentManager.IContentListener {

    override fun deliverContent(content: IContent?) {
        fragment.loadRemoteConfig(callback)
    }

    override fun failed(ex: ContentException?) {
        ReaderManager.reportError(ex ?: ContentException(ContentException.Reason.EXCEPTION, "ConfigResourcesCallback"))
        callback.onResult(null)
    }
}
