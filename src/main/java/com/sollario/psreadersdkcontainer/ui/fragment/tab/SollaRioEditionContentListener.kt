/*
 * Receives the config from the content manager and adjusts it with the URL mask and the user's
 * reading preferences. It then installs the config in the reader's config manager and starts
 * caching its resources. The result reaches the ConfigLoadCallback through ConfigResourcesCallback
 * once caching is done. Any exception here, or a failed delivery, sends null to the callback
 * instead.
 */
package com.sollario.psreadersdkcontainer.ui.fragment.tab

import android.app.Application
import android.content.SharedPreferences
import com.sollario.CustomSollaRioEditionFragment
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.`object`.config.PSConfig
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.IContent
import com.sollario.reader_sdk.component.preferences.ReaderPreferences
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R
import com.tgam.ConfigLoadCallback

/*
* Helper listener class used to receive results from content manager, broadcast event, depending on if valid or not
*/
class SollaRioEditionContentListener(val application: Application,
                                      val fragment: CustomSollaRioEditionFragment,
                                      val callback: ConfigLoadCallback,
                                      val urlMask: String?) : IContentManager.IContentListener {
    /*
     * Content data recieved
     */
    override fun deliverContent(content: IContent?) {
        // Cast
        val config = content as PSConfig?

        // Catch errors
        try {
            // The steps run in order inside one try block. An exception at any step skips the
            // rest, caching included, and the callback receives null.
            val manager: ReaderManager = ReaderManagerInstance.getInstance()

            // Update url mask
            val sharingManager = manager.sharingManager
            if (sharingManager != null) {
                sharingManager.enableUrlMasking(true)

                // Use passed urlMask, or fall back to default from resources
                val mask = urlMask ?: application.getString(R.string.ps_url_mask)
                // A mask passed to the constructor wins over the resource, which is used only when
                // the mask is null.
                sharingManager.setUrlMask(mask)
            }

            // Get userpref manager prefs
            val prefs: SharedPreferences = ReaderPreferences.getUserPrefs()

            // Force single page mode from user prefs
            config?.forceSinglePageMode = prefs.getBoolean("shouldForceSinglePageMode", false)

            // Broadsheet setting from user prefs
            val readerConfig = config?.reader
            if (readerConfig != null) {
                // broadsheet is set on the reader settings, when there are any, and it is true
                // when the user has stored no choice.
                val genericReader = readerConfig.settings
                genericReader?.broadsheet = prefs.getBoolean("isBroadsheet", true)
            }

            val configMngr = manager.getConfigManager()
            if (configMngr != null) {
                // Null content gives a null config, which is passed on here as null.
                configMngr.setConfig(config)
            }

            // Prompt for download on read, from resources
            val promptDownloadPref = application.resources.getBoolean(R.bool.ps_shouldPromptForEditionDownloadOnRead)
            // This flag is written through the config manager after setConfig, so it lands on the
            // config the manager holds at that point.
            manager.configManager?.config?.reader?.showEditionDownloadOnRead = promptDownloadPref

            // Native share setting
            manager.configManager?.disableNativeShare(false)

            // Cache config contents
            val contentMngr = manager.contentManager
            if (contentMngr != null) {
                // Without a content manager, caching does not start and the callback is not
                // called.
                contentMngr.cacheConfigResources(config, ConfigResourcesCallback(fragment, callback))
            }
        } catch (t: Throwable) {
            // Broadcast event with null
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, "SollaRioFragment", t))
            // Only the callback is told, with null. The fragment is not notified on this path.
            callback.onResult(null)
        }
    }

    /*
     * Content error
     */
    override fun failed(ex: ContentException) {
        // ex
        ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, "SollaRioFragment", ex))

        // Broadcast event with null
        callback.onResult(null)
    }
}
