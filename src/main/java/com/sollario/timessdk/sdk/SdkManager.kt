/*
 * Entry point of the template-edition SDK: built on the reader manager, it holds the
 * published-editions manager (kept on the user's "download on Wi-Fi only" setting), starts
 * WorkManager for the background downloads, says whether the user is a premium subscriber or an
 * edition is downloaded, lists the published editions for the browsers, deletes all stored data,
 * and formats edition dates for display. It loads the app's remote config (toolbars, settings menu,
 * styles) and keeps the settings the menu changes: it observes the actions that carry a setting
 * (a switch's value under its flag, an edited text, a text size) and answers the menu's rows from
 * them. It builds the image URLs of template content (relative paths are on the content server).
 */
package com.sollario.timessdk.sdk

import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatActivity
import androidx.work.Configuration
import androidx.work.WorkManager
import com.sollario.configlib.ConfigInstance
import com.sollario.configlib.IConfigCallback
import com.sollario.configlib.model.ConfigModel
import com.sollario.configlib.model.Settings
import com.sollario.configlib.model.ToolbarItem
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.action.IActionListener
import com.sollario.reader_sdk.component.`object`.content.template.TemplateEdition
import com.sollario.reader_sdk.component.content.PSContentManager
import com.sollario.reader_sdk.component.listener.IBrowsable
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.preferences.ReaderPreferences
import com.sollario.reader_sdk.component.threading.PSThreadManager
import com.sollario.timessdk.data.model.PublishedEditionsModel
import com.sollario.timessdk.sdk.published.PublishedEditionsDownloadManager
import com.sollario.timessdk.sdk.published.PublishedEditionsManager
import com.sollario.timessdk.util.PublishedEditionsListener
import com.sollario.utilities.Listeners
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SdkManager(val readerManager: ReaderManager) : IActionListener {

    /** Told the published editions of the app (null when they could not be had). */
    fun interface EditionsLoadListener {
        fun onLoadEditionsComplete(editions: List<IBrowsable>?)
    }

    val publishedEditionsManager = PublishedEditionsManager(readerManager, PublishedEditionsDownloadManager(readerManager))

    /** Keeps the managers on the Wi-Fi-only setting whenever the settings screen changes it. */
    private val settingListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == ReaderPreferences.KEY_DOWNLOAD_WIFI_ONLY) publishedEditionsManager.setDownloadOnWifiOnly(isWifiOnly)
    }

    init {
        try {
            WorkManager.initialize(readerManager.applicationContext, Configuration.Builder().build())
        } catch (e: IllegalStateException) {
            // Already initialised by an earlier SdkManager of this process.
        }
        publishedEditionsManager.setDownloadOnWifiOnly(isWifiOnly)
        ReaderPreferences.getUserPrefs().registerOnSharedPreferenceChangeListener(settingListener)
        readerManager.actionManager?.addObserver(this)
        loadConfig(null)
    }

    /** The app's remote config (null until it has loaded). */
    var configModel: ConfigModel? = null

    /** The SDK is set up and its config loaded. */
    val isActive: Boolean
        get() = configModel != null

    /** Loads the remote config of the app's code into configModel, then tells callback (null when it failed). */
    fun loadConfig(callback: ((ConfigModel?) -> Unit)?) {
        val context = readerManager.applicationContext
        val url = context.getString(R.string.ps_urls_endpoint_config).replace("{{{APP_CODE}}}", context.getString(R.string.applicationGuid))
        ConfigInstance().load(url, null, null, configCallback(callback))
    }

    private fun configCallback(callback: ((ConfigModel?) -> Unit)?) = object : IConfigCallback {
        override fun onConfigFinished(configModel: ConfigModel?) {
            this@SdkManager.configModel = configModel
            callback?.invoke(configModel)
        }

        override fun onConfigError(errorMessage: String?) {
            callback?.invoke(null)
        }

        override fun onNetworkConnectionError(errorMessage: String?) {
            callback?.invoke(null)
        }
    }

    /** Keeps a setting an action carries: a text size, or a value (switch, edited text) under its flag. */
    override fun handleAction(action: Action?): Boolean {
        val params = action?.params ?: return false
        val prefs = ReaderPreferences.getUserPrefs().edit()
        val fontSize = params[Action.ActionParam.FONT_SIZE] as? String
        val flag = params[Action.ActionParam.FLAG] as? String
        when {
            fontSize != null -> prefs.putString(KEY_TEXT_SIZE, fontSize)
            flag == null -> return false
            params[Action.ActionParam.VALUE] is Boolean -> prefs.putBoolean(flag, params[Action.ActionParam.VALUE] as Boolean)
            params[Action.ActionParam.VALUE] is String -> prefs.putString(flag, params[Action.ActionParam.VALUE] as String)
            else -> return false
        }
        prefs.apply()
        updateMenuSettings(configModel?.settings)
        return false
    }

    /** The text size chosen last, as a scale of the normal size (null: none chosen). */
    val currentTextSize: Float?
        get() = TEXT_SIZES[ReaderPreferences.getUserPrefs().getString(KEY_TEXT_SIZE, null)]

    /** The name a menu item's setting is kept under (the FLAG its action is sent with): its action's FLAG or CUSTOM_VIEW argument, else the action's name. */
    private fun settingKey(item: ToolbarItem): String? {
        val action = item.currentConfigItemState?.action ?: return null
        return (action.args?.get("FLAG") ?: action.args?.get("CUSTOM_VIEW")) as? String ?: action.name
    }

    /** A menu item can be used when its current state is enabled. */
    fun isItemEnabled(item: ToolbarItem): Boolean = item.currentConfigItemState?.enabled ?: false

    /** A switch row is on when its setting was last set true. */
    fun isItemChecked(item: ToolbarItem): Boolean =
        settingKey(item)?.let { ReaderPreferences.getUserPrefs().getBoolean(it, false) } ?: false

    /** A setting row shows a tick when the text size it sets is the current one, or its setting is on. */
    fun isUpdatable(item: ToolbarItem): Boolean {
        val size = item.currentConfigItemState?.action?.args?.get(Action.ActionParam.FONT_SIZE.name) as? String
            ?: return isItemChecked(item)
        return size == ReaderPreferences.getUserPrefs().getString(KEY_TEXT_SIZE, null)
    }

    /** Fills the menu's edit rows with the texts last sent from them. */
    fun updateMenuSettings(settings: Settings?) {
        val prefs = ReaderPreferences.getUserPrefs()
        fun update(items: List<ToolbarItem>?) {
            items?.forEach { item ->
                if (item.type == "editView") settingKey(item)?.let { item.value = prefs.getString(it, item.value) }
                update(item.items)
            }
        }
        settings?.itemGroups?.forEach { update(it.items) }
    }

    /** The URL of a content image: the small one when the edition is read offline, else the large one. */
    fun getImageUrl(image: String?, imageSmall: String?, offline: Boolean, editionGuid: String?): String? =
        absoluteUrl(if (offline) imageSmall ?: image else image ?: imageSmall)

    /** The URL of an image to share: the large one (the small one when there is no other). */
    fun getShareImageUrl(image: String?, imageSmall: String?, offline: Boolean, editionGuid: String?): String? =
        absoluteUrl(image ?: imageSmall)

    /** The URL of the edition's cover picture. */
    fun getTemplateImageUrl(edition: TemplateEdition?): String? = absoluteUrl(edition?.image)

    /** The URL of the app's logo for the toolbars. */
    fun getLogoUrl(edition: TemplateEdition?): String? = absoluteUrl(configModel?.app?.logoUrl)

    private fun absoluteUrl(path: String?): String? {
        if (path.isNullOrEmpty() || path.contains("://")) return path
        return readerManager.applicationContext.getString(R.string.ps_urls_contentServer).trimEnd('/') + "/" + path.trimStart('/')
    }

    /** The user's "download on Wi-Fi only" setting. */
    val isWifiOnly: Boolean
        get() = ReaderPreferences.getUserPrefs().getBoolean(ReaderPreferences.KEY_DOWNLOAD_WIFI_ONLY, false)

    /** No subscription service answers here: the user is not a premium subscriber. */
    val isPremiumUser: Boolean?
        get() = false

    val scale: Float
        get() = readerManager.applicationContext.resources.displayMetrics.density

    /** A date of the feed (yyyy-MM-dd) for display, e.g. "14 October 2026"; unparsable text as it is. */
    fun formatDate(date: String?): String? {
        val parsed = date?.let { runCatching { SimpleDateFormat(FEED_DATE, Locale.ENGLISH).parse(it) }.getOrNull() } ?: return date
        return SimpleDateFormat(DISPLAY_DATE, Locale.ENGLISH).format(parsed)
    }

    fun formatEpochDate(epochPubDate: Long): String? = SimpleDateFormat(DISPLAY_DATE, Locale.ENGLISH).format(Date(epochPubDate))

    /** The app's published editions (account and application of the resources) for the editions browser. */
    fun loadSettings(listener: EditionsLoadListener) {
        val context = readerManager.applicationContext
        val applicationGuid = context.getString(R.string.applicationGuid)
        publishedEditionsManager.fetchEditions(applicationGuid, context.getString(R.string.accountGuid), applicationGuid, null,
            object : PublishedEditionsListener {
                override fun loaded(model: PublishedEditionsModel?) = listener.onLoadEditionsComplete(model?.editions)

                override fun failed(e: ContentException) = listener.onLoadEditionsComplete(null)
            })
    }

    /** Whether the edition is downloaded (kept in the local store). */
    fun isEditionDownloaded(editionGuid: String?): Boolean =
        editionGuid != null && (readerManager.contentManager as? PSContentManager)?.store?.isDownloaded(editionGuid) == true

    /** The publication's published editions of the application's feed (null when it could not be had). */
    fun downloadPreviewEditions(publicationId: String?, applicationGuid: String?, accountGuid: String?, callback: (List<IBrowsable>?) -> Unit) {
        publishedEditionsManager.fetchEditions(applicationGuid, accountGuid, applicationGuid, null, object : PublishedEditionsListener {
            override fun loaded(model: PublishedEditionsModel?) {
                val editions = model?.firstOrNull { it.publicationGuid == publicationId }?.editions?.filterNotNull()
                if (publicationId != null && editions != null) mEditionLookup[publicationId] = editions
                callback(editions)
            }

            override fun failed(e: ContentException) = callback(null)
        })
    }

    /** The consent manager of the vendor consent SDK, when the app sets one up (none here). */
    var consentManager: Any? = null

    /** The editions last listed for each publication, by publication id. */
    val mEditionLookup = HashMap<String, List<IBrowsable>>()

    /** The app's published-editions feed has been loaded, so its (root) publication's editions can be found. */
    val isRootEditionValid: Boolean
        get() = publishedEditionsManager.editionModels.isNotEmpty()

    /** Applies the text typed into the SDK's input dialog: an app code, whose remote config is loaded. */
    fun applyInputText(text: String?) {
        if (text.isNullOrBlank()) return
        val context = readerManager.applicationContext
        val url = context.getString(R.string.ps_urls_endpoint_config).replace("{{{APP_CODE}}}", text.trim())
        ConfigInstance().load(url, null, null, configCallback(null))
    }

    /** Deletes every stored edition, page, bookmark and edition file, then tells the callback. */
    fun deleteData(activity: AppCompatActivity, callback: Listeners.CompleteFailedListener) {
        val content = readerManager.contentManager as PSContentManager
        PSThreadManager.getInstance().submit {
            val deleted = runCatching {
                content.requestQueue.cancelAll { true }
                content.store.deleteAll()
                File(activity.filesDir, "editions").deleteRecursively()
            }.isSuccess
            PSThreadManager.getInstance().submitOnUiThread {
                publishedEditionsManager.downloadedCollections?.clear()
                if (deleted) callback.complete() else callback.failed()
            }
        }
    }

    companion object {
        const val FEED_DATE = "yyyy-MM-dd"
        const val DISPLAY_DATE = "d MMMM yyyy"
        const val KEY_TEXT_SIZE = "textSize"
        val TEXT_SIZES = mapOf("textSizeSmall" to 0.85f, "textSizeMedium" to 1f, "textSizeLarge" to 1.5f, "textSizeXLarge" to 2f)
    }
}
