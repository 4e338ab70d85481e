/*
 * The app's home screen: the Editions | Library tabs of SollaRioEditionFragment for this app's
 * code. Once the reader config is delivered (SollaRioEditionContentListener), the remote config for
 * the app code is loaded and the Editions tab shows its publications.
 */
package com.sollario

import android.os.Bundle
import com.sollario.configlib.ConfigInstance
import com.sollario.psreadersdkcontainer.ui.fragment.tab.SollaRioEditionContentListener
import com.sollario.psreadersdkcontainer.ui.fragment.tab.SollaRioEditionFragment
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.threading.PSThreadManager
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.timessdk.sdk.SdkManager
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R
import com.tgam.ConfigLoadCallback
import settings.ContentSettings

class CustomSollaRioEditionFragment : SollaRioEditionFragment() {

    override fun setupArguments(arguments: Bundle?) {
        super.setupArguments(arguments)
        appCode = getString(R.string.applicationGuid)
        configInstance = ConfigInstance()
        contentSettings = ContentSettings()
    }

    override fun loadContent() {
        super.loadContent()
        val callback = ConfigLoadCallback {
            PSThreadManager.getInstance().submitOnUiThread {
                if (usable() && (tabLayout?.selectedTabPosition ?: 0) == 0) showEditionsFragment()
            }
        }
        val application = activity?.application ?: return
        // The remote config's URL is read through the template SDK's reader manager.
        if (SdkManagerInstance.sdkManager == null) SdkManagerInstance.sdkManager = SdkManager(ReaderManagerInstance.getInstance())
        SollaRioEditionContentListener(application, this, callback, null)
            .deliverContent(ReaderManagerInstance.getInstance()?.configManager?.config)
    }
}
