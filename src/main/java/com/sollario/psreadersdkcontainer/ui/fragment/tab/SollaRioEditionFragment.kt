/*
 * Shows either the edition archive or the library under two tabs, swapping a child fragment into
 * the content container whenever the selection changes. It also builds, from a remote config, the
 * list of publications the archive displays. loadRemoteConfig requests the config for appCode.
 * submitConfigLoad hands the result to the thread pool, where buildPublications turns it into
 * PublicationModel entries once. showEditionsFragment then passes that list and the colour
 * settings to the archive. Tab position 0 means editions and any other position means library.
 * Child fragments are found again by their tags, so each one is reused while it exists, and both
 * are removed when this fragment is destroyed.
 */
package com.sollario.psreadersdkcontainer.ui.fragment.tab

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import androidx.fragment.app.Fragment
import com.sollario.configlib.ConfigInstance
import com.sollario.configlib.IConfigCallback
import com.sollario.configlib.model.ConfigModel
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.styling.IStylingManager
import com.sollario.reader_sdk.component.threading.PSThreadManager
import com.sollario.readerui.component.model.PublicationModel
import com.sollario.timessdk.SdkManagerInstance
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R
import com.tgam.ConfigLoadCallback
import settings.ContentSettings

open class SollaRioEditionFragment : TabbedContentFragment() {
    /**
     * Returns layout resource for this fragment
     *
     * @return The layout resource
     */
    final override fun getLayout(): Int {
        // The layout must provide the sollaRio_contentTarget and sollaRio_contentSelectorTabs
        // ids that the base class and the show methods look up.
        return R.layout.ps_fragment_editions
    }

    /**
     * Shows or hides the tab UI (TabLayout visible when true, hidden when false).
     */
    val tabsVisible: Boolean = true

    // Config instance
    var configInstance: ConfigInstance? = null

    // Publications array
    var publications: ArrayList<PublicationModel>? = null

    // Content settings
    var contentSettings: ContentSettings? = null

    // App code
    var appCode: String? = null

    companion object

    /**
     * The hex text colour fields are ignored here, and both colours come from reader_text_primary.
     * They differ only when that key has no value and the gray and black fallbacks come back.
     * Nothing is applied without a styling manager, or when the selected colour resolves to 0.
     */
    final override fun applyTabTextColors() {
        // Use gray for unselected and black for selected as fallback colors
        val stylingManager: IStylingManager? =
            ReaderManagerInstance.getInstance().stylingManager

        if (stylingManager != null) {
            val unselectedColor: Int =
                stylingManager.getColor("reader_text_primary", Color.GRAY)
            val selectedColor: Int =
                stylingManager.getColor("reader_text_primary", Color.BLACK)

            if (selectedColor != 0) {
                tabLayout?.setTabTextColors(unselectedColor, selectedColor)
            }
        }
    }

    /**
     * Position 0, or no tab layout at all, shows the editions. Every other position shows the
     * library, including -1 for no selection.
     */
    final override fun onTabSelectionChanged() {
        // Save the selected tab
        super.onTabSelectionChanged()

        try {
            if ((tabLayout?.selectedTabPosition ?: 0) == 0) {
                // Back to editions fragment
                showEditionsFragment()
            } else {
                // Back to library
                showLibraryFragment()
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Build the list of publications from the config
     *
     * @param config The config
     */
    fun buildPublications(config: ConfigModel?) {
        // Create list of publications
        try {
            // A null config, a null item list or an empty item list returns before publications is
            // touched, so any earlier list, or null, stays in place.
            if (config?.items == null || config.items!!.isEmpty()) {
                return
            }

            // Create list of lli items out of publications data from network response; it is
            // built here and only then handed to publications, which the UI thread reads.
            val built = ArrayList<PublicationModel>()

            // For each config item
            // Each config item becomes one PublicationModel built from its first entry. An item
            // whose entry list is null or empty, or whose first entry is null, adds nothing.
            for (configItem in config.items!!) {
                var currentLliItem: PublicationModel? = null
                val lliItems = configItem.entries
                val configSubTitle = configItem.subtitle
                var lliType = configItem.type

                // Get the lli object
                if (lliItems != null && !lliItems.isEmpty()) {
                    val archiveNumItems = lliItems.size
                    val mainLliItem = lliItems[0]
                    if (mainLliItem != null) {
                        // The entry's own type is the starting value, and the config item's type
                        // can override it below.
                        var realLLiType: String? = mainLliItem.type

                        // Real lli title (label)
                        val liliTitle = mainLliItem.title ?: ""

                        // Set the lli type
                        if (lliType != null && !lliType.isEmpty()) {
                            // Example: a config type of replica with three entries gives kiosk,
                            // and so does kiosk with one entry. Replica with one entry keeps the
                            // entry's type, or replica when that is null.
                            if ("kiosk" == lliType || archiveNumItems > 1) {
                                realLLiType = "kiosk"
                            } else if (realLLiType == null) {
                                realLLiType = "replica"
                            }
                        } else {
                            // Default to replica if empty
                            if (realLLiType == null) {
                                // With no config type, more entries do not force kiosk: three
                                // entries with a null entry type still give replica.
                                realLLiType = "replica"
                            }
                        }

                        // Set the archive sub title
                        val archiveTitle = configSubTitle ?: (mainLliItem.subtitle ?: "")

                        // The maximum number of pages to request as return with result
                        var numberOfPages = configItem.numberOfEditions ?: 30

                        // The url to edition cover, on the main lli item
                        val thumbnailUrl: String? = mainLliItem.thumbnailUrl

                        // Populate the lli item
                        currentLliItem = PublicationModel(
                            numberOfPages, 992,
                            liliTitle, archiveTitle, realLLiType, thumbnailUrl, mainLliItem.publicationId
                        )

                        // Add to list
                        built.add(currentLliItem)
                    }

                    // If archive has more than 1
                    if (archiveNumItems > 1) {
                        // Add archive items as children of parent archive
                        currentLliItem?.subPublications = ArrayList<PublicationModel>()

                        // The children list repeats every entry in order, including the first one
                        // already used for the parent. Null entries are skipped.
                        for (archiveLliItem in lliItems) {
                            if ((archiveLliItem == null) || (currentLliItem == null)) {
                                continue
                            }
                            val subPublications = currentLliItem.subPublications ?: continue

                            // Real lli title (label)
                            val liliTitle = archiveLliItem.title ?: ""

                            // Children keep their own type or default to replica. The kiosk rule
                            // used for the parent does not apply to them.
                            val realLLiType: String = archiveLliItem.type ?: "replica"

                            // Set the archive sub title
                            val archiveTitle = configSubTitle ?: (archiveLliItem.subtitle ?: "")

                            // Populate the lli item
                            subPublications.add(
                                PublicationModel(
                                    configItem.numberOfEditions ?: 30,
                                    992,
                                    liliTitle,
                                    archiveTitle,
                                    realLLiType,
                                    archiveLliItem.thumbnailUrl,
                                    archiveLliItem.publicationId
                                )
                            )
                        }
                    }
                }
            }

            // Nothing is added to the list after this point, so the spare capacity is released.
            built.trimToSize()
            publications = built
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Load remote config
     *
     * @param callback The async callback to dispatch event to when loaded
     */
    fun loadRemoteConfig(callback: ConfigLoadCallback?) {
        try {
            // With no app code the request is skipped, and the callback still receives null
            // through the thread pool.
            if (appCode == null || appCode!!.length <= 0) {
                // Call config load finished as app code is not set
                submitConfigLoad(null, callback)

                // Done
                return
            }

            // When the application context is unavailable, the URL ends up as an empty string.
            val applicationContext: Context? = SdkManagerInstance.sdkManager?.readerManager?.applicationContext
            // The {{{APP_CODE}}} placeholder in the endpoint resource is replaced by appCode,
            // matching case exactly.
            val url = applicationContext?.getString(R.string.ps_urls_endpoint_config)
                ?.replace("{{{APP_CODE}}}", appCode ?: "", false) ?: ""

            // With a null configInstance, no request is sent and the callback is never called.
            configInstance?.load(
                url,
                "",
                null,
                object : IConfigCallback {
                    // Only a successful load goes through submitConfigLoad and can build
                    // publications.
                    override fun onConfigFinished(configModel: ConfigModel?) {
                        // Handle the result on a background thread
                        submitConfigLoad(configModel, callback)
                    }

                    // Errors pass null to the callback directly, without the thread pool, and
                    // leave publications untouched.
                    override fun onConfigError(errorMessage: String?) {
                        callback?.onResult(null)
                    }

                    override fun onNetworkConnectionError(errorMessage: String?) {
                        callback?.onResult(null)
                    }
                }
            )
        } catch (t: Throwable) {
            // Exceptions while preparing the request are only reported, and the callback is not
            // called on this path.
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    javaClass.simpleName,
                    t
                )
            )
        }
    }

    /**
     * Submits the config load handling to the thread pool, off the main UI thread
     *
     * @param config   The config to send
     * @param callback The async callback to dispatch event to when loaded
     */
    fun submitConfigLoad(
        config: ConfigModel?,
        callback: ConfigLoadCallback?
    ) {
        // The task builds publications only while the list is still null, so later configs never
        // replace a list built earlier. The callback always runs afterwards with the config, which
        // can be null.
        PSThreadManager.getInstance()
            .submit(Runnable {
                // Build publications list with sub types lli
                if (publications == null) {
                    buildPublications(config)
                }

                // Async event
                callback?.onResult(config)
            })
    }

    /**
     * Show the library in the content target
     */
    fun showLibraryFragment() {
        try {
            // The lookup by tag lets an existing library fragment be reused along with its state.
            var fragment: Fragment? = childFragmentManager.findFragmentByTag("libraryFragment")
            if (fragment == null) {
                fragment = TabbedLibraryFragment()
            }
            if (fragment is TabbedLibraryFragment) {
                // This passes mPrimaryFont, not this fragment's primaryFont field.
                fragment.primaryFont = mPrimaryFont
                fragment.selectedTabTextColour = selectedTabTextColour
                fragment.backgroundColour = backgroundColour
                fragment.iconColour = iconColour
                fragment.unselectedTabTextColour = unselectedTabTextColour
                val transaction = childFragmentManager.beginTransaction()
                // The same tag used by the lookup above and by onDestroy is passed here, so later
                // calls find this instance.
                transaction.replace(R.id.sollaRio_contentTarget, fragment, "libraryFragment")
                transaction.commit()
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Show the edition archive in the content target
     */
    fun showEditionsFragment() {
        try {
            // The lookup by tag lets an existing archive be reused rather than created again on
            // each selection.
            var fragment: Fragment? = childFragmentManager.findFragmentByTag("editionsFragment")
            if (fragment == null) {
                fragment = EditionTabArchive()
            }
            if (fragment is EditionTabArchive) {
                // The archive's fields are set on every show, whether it is new or reused.
                fragment.isTabbed = true
                fragment.selectedTabTextColour = selectedTabTextColour
                fragment.unselectedTabTextColour = unselectedTabTextColour
                fragment.backgroundColour = backgroundColour
                fragment.iconColour = iconColour
                fragment.contentSettings = contentSettings
                // The archive gets whatever publications holds now, which is null until
                // submitConfigLoad has built the list.
                fragment.publications = publications
                // Loading is requested before the transaction below is created.
                fragment.loadPublications()
                val transaction = childFragmentManager.beginTransaction()
                transaction.replace(R.id.sollaRio_contentTarget, fragment, "editionsFragment")
                transaction.commit()
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    override fun onDestroy() {
        // Remove the child fragments
        try {
            // Each tag gets its own transaction, so a missing fragment does not stop the other
            // from being removed. All of this runs before super.onDestroy.
            val libraryFragment = childFragmentManager.findFragmentByTag("libraryFragment")
            if (libraryFragment != null) {
                val transaction = childFragmentManager.beginTransaction()
                transaction.remove(libraryFragment)
                transaction.commitAllowingStateLoss()
            }
            val editionsFragment = childFragmentManager.findFragmentByTag("editionsFragment")
            if (editionsFragment != null) {
                val transaction = childFragmentManager.beginTransaction()
                transaction.remove(editionsFragment)
                transaction.commitAllowingStateLoss()
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        super.onDestroy()
    }

    /**
     * Hide the tabs when they are not to be shown
     */
    final override fun setupComponents() {
        // super.setupComponents runs first, restoring the saved tab and showing its content before
        // the strip can be hidden.
        super.setupComponents()
        try {
            val tl = tabLayout
            // Hiding affects only the strip, and the content for the selected tab is still shown.
            if (tl != null && !tabsVisible) {
                tl.visibility = View.GONE
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * No custom background for the tab buttons
     */
    final override fun createTabButtonBackground(): Drawable? {
        // With null, applyStyling clears each tab view's background, so no selector or tint is
        // drawn.
        return null
    }
}
