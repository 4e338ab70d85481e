/*
 * Opens published editions in the template reader, either from local storage or by downloading
 * them first behind a loading-screen fragment. loadContent and openBrowsable resolve the target
 * edition into pendingEdition, show the loading screen, hide the reader container and nav bars,
 * and call downloadPublishedEdition. The success and error listeners it registers, and the loaded
 * or downloaded callbacks, lead back into reloadContent, the footer progress methods and
 * onContentLoaded, which hides the loading screen. pendingEdition, loadingScreen and
 * loadingScreenShown are shared across these paths, and the nav bars stay hidden while the loading
 * screen is up. Connection and wifi-only checks guard every download and show error messages
 * instead of starting one.
 */
package com.sollario.timessdk.ui.activity

import android.text.TextUtils
import android.view.View
import android.widget.ProgressBar

import androidx.fragment.app.Fragment

import com.sollario.reader_sdk.ActionRunnable
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.activity.popups.PopupContainerActivity
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.content.ContentOptions
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.listener.IBrowsable
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.IContent
import com.sollario.reader_sdk.component.`object`.content.PageCollection
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.reader_sdk.component.`object`.content.template.TemplateEdition
import com.sollario.reader_sdk.component.`object`.content.template.TemplatePullout
import com.sollario.reader_sdk.component.preferences.ReaderPreferences
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.timessdk.data.model.PublishedEdition
import com.sollario.timessdk.ui.fragment.published.PublishedEditionLoadingScreen
import com.sollario.timessdk.ui.fragment.reader.PublishedTemplateReader
import com.sollario.timessdk.ui.fragment.reader.TemplateReader
import com.sollario.timessdk.ui.fragment.reader.contentbrowser.EditionsBrowserFragment
import com.sollario.timessdk.ui.fragment.reader.contentbrowser.MyContentBrowserFragment
import com.sollario.timessdk.ui.fragment.reader.contentbrowser.PublishedEditionsBrowserFragment
import com.sollario.timessdk.ui.fragment.reader.contentbrowser.PublishedMyContentBrowserFragment
import com.sollario.timessdk.ui.widget.TemplateNavigationBar
import com.sollario.timessdk.data.model.PublishedEditionsModel
import com.sollario.timessdk.util.PublishedEditionsListener
import com.sollario.utilities.NetworkUtils
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

open class PublishedEditionReaderActivity : TemplateReaderActivity() {

    /**
     * Both listeners are replaced on each downloadPublishedEdition call, and these same objects
     * are passed to unsubscribe, so handleAction and onDestroy detach only the most recent pair.
     */
    var downloadErrorListener: PublishedEditionDownloadErrorListener? = null
    var downloadSuccessListener: PublishedEditionDownloadSuccessListener? = null
    /**
     * Fragment added to the reader inlay target by showLoadingScreen and removed by
     * hideLoadingScreen, which also clears this reference; a new instance is built for every load.
     */
    var loadingScreen: PublishedEditionLoadingScreen? = null
    /**
     * Set to true by showLoadingScreen and to false by hideLoadingScreen; showNavBar and
     * showFooterNavBar read it to keep both bars hidden while loading.
     */
    var loadingScreenShown: Boolean = false
    /**
     * The published edition being opened. loadContent sets it; handleAction uses it to restart a
     * download, updateFooterProgress matches its templateGuid, and onDestroy unsubscribes it.
     * Nothing shown here clears it after a load.
     */
    var pendingEdition: PublishedEdition? = null

    override val readerFragmentClass: Class<*>
        get() = PublishedTemplateReader::class.java

    final override fun createEditionsBrowser(): EditionsBrowserFragment {
        return PublishedEditionsBrowserFragment()
    }

    /**
     * Online, the published editions of the app's feed (fetched, or kept from the last hour) go
     * to the browser through EditionsListener; offline, the ones kept from the last fetch.
     */
    final override fun getEditionsForBrowser(callback: androidx.transition.EditionsBrowserCallback): Runnable {
        return ActionRunnable(24, this, callback)
    }

    final override fun createMyContentBrowser(): MyContentBrowserFragment {
        return PublishedMyContentBrowserFragment()
    }

    /**
     * Only an open-custom-view action whose custom view is the non-empty string
     * "downloadWhileReading", with a non-empty edition guid and a value of exactly true, restarts
     * a download. Every action, whether matched or not, still reaches super.handleAction at the
     * end.
     */
    override fun handleAction(action: Action?): Boolean {
        if (action?.name == Action.ActionName.OPEN_CUSTOM_VIEW){
            action.params?.let { params ->
                if (params.containsKey(Action.ActionParam.CUSTOM_VIEW)){
                    if (params[Action.ActionParam.CUSTOM_VIEW] is String && params[Action.ActionParam.CUSTOM_VIEW]?.toString()?.isNotEmpty() == true) {
                        if (params[Action.ActionParam.CUSTOM_VIEW] == "downloadWhileReading"){
                            try {
                                val editionGuid: Any? = params[Action.ActionParam.EDITION_GUID]
                                if (params.containsKey(Action.ActionParam.EDITION_GUID) && !TextUtils.isEmpty(editionGuid.toString()) && params.containsKey(Action.ActionParam.VALUE) && params[Action.ActionParam.VALUE] == true){
                                    val manager = SdkManagerInstance.sdkManager
                                    // A missing SDK manager counts as wifi-only, so in that case
                                    // the restart depends on the isWifiConnected check.
                                    val wifiOnly: Boolean = manager == null || manager.isWifiOnly
                                    val proceed: Boolean = if (!wifiOnly) true else NetworkUtils.isWifiConnected(manager?.readerManager?.applicationContext)
                                    if (proceed){
                                        val edition = pendingEdition
                                        if (edition != null){
                                            var templateEdition = SdkManagerInstance.sdkManager?.publishedEditionsManager?.getTemplateEdition(edition.publishedGuid)
                                            // The restart runs only when no template edition is
                                            // stored yet for the pending edition's published guid,
                                            // and when the pending edition's guid contains the
                                            // action's guid. This is a substring match, not an
                                            // equality test.
                                            if (templateEdition == null && edition.editionGuid.contains(editionGuid.toString())){
                                                //No template edition yet for that edition, remove its hashes and restart the download
                                                SdkManagerInstance.sdkManager?.readerManager?.contentManager?.removeEditionHashesForPageType(edition.editionGuid)
                                                // The old listener pair is unsubscribed before
                                                // downloadPublishedEdition replaces it, so the
                                                // earlier listeners get no events from the restarted
                                                // download.
                                                SdkManagerInstance.sdkManager?.publishedEditionsManager?.removeListeners(edition, downloadSuccessListener, downloadErrorListener)
                                                downloadPublishedEdition(edition)
                                            }
                                        }
                                    }
                                }
                            } catch (e: ContentException) {
                                // Only ContentException is caught here; any other exception thrown
                                // inside the lookup leaves handleAction before super.handleAction
                                // is called.
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }
        }
        return super.handleAction(action)
    }

    override fun loadContent() {
        if (mCurrentEdition == null && !TextUtils.isEmpty(mRequestedEditionGuid)
            && SdkManagerInstance.sdkManager?.publishedEditionsManager?.findEditionsModel(editionGuid = mRequestedEditionGuid) == null) {
            // As the base reader does, an edition that no published model holds is fetched first
            // and becomes the current edition (its publication id is read below).
            ReaderManagerInstance.getInstance().contentManager.getEdition(mRequestedEditionGuid, mInitialContentOptions, IContentManager.ContentCallback<ReaderEdition> { edition, e ->
                if (edition == null) onContentException(e) else if (!isDestroyed) {
                    mCurrentEdition = edition
                    loadContent()
                }
            })
            return
        }
        try {
            // A non-empty requested guid takes priority over the current edition's guid. The
            // request fields are cleared at the end, so a later call falls back to the current
            // edition.
            val editionGuid: String = if (!TextUtils.isEmpty(mRequestedEditionGuid)){
                mRequestedEditionGuid!!
            } else {
                mCurrentEdition.editionGuid
            }
            //Look up the published editions model for this guid
            pendingEdition = null
            SdkManagerInstance.sdkManager?.publishedEditionsManager?.findEditionsModel(editionGuid = editionGuid)?.let { model ->
                if (!TextUtils.isEmpty(mInitialContentOptions.pageId)){
                    pendingSectionId = mInitialContentOptions.pageId
                } else if (mRequestedPnum > -1){
                    postLoadPageNum = mRequestedPnum
                } else if (mRequestedArticleGuid != null && mRequestedArticleGuid!!.isNotEmpty()){
                    pendingPageId = mRequestedArticleGuid
                }
                if (!TextUtils.isEmpty(mRequestedEditionGuid)){
                    //Use the requested edition, not the current edition
                    val requestedGuid: String = mRequestedEditionGuid!!
                    // A requested edition that is found is opened at once through openEdition, and
                    // nothing below opens it again; the request fields are cleared here because the
                    // return skips the reset at the end.
                    pendingEdition = SdkManagerInstance.sdkManager?.publishedEditionsManager?.findEditionByGuid(requestedGuid, model)
                    pendingEdition?.let {
                        openEdition(it, null, postLoadPageNum)
                        mRequestedEditionGuid = null
                        mRequestedPnum = -1
                        mRequestedArticleGuid = null
                        return
                    }
                }
                // When no requested edition was found, the current edition's guid is looked up in
                // the same model.
                if (pendingEdition == null) {
                    //open @current
                    val currentGuid: String = mCurrentEdition.editionGuid
                    pendingEdition = SdkManagerInstance.sdkManager?.publishedEditionsManager?.findEditionByGuid(currentGuid, model)
                }
            }
            // If no published edition is found, the else branch fetches the template content
            // directly by guid and passes it to PublishedEditionContentListener, with no loading
            // screen.
            val target = pendingEdition
            if (target != null) {
                // When the reader fragment already shows the current edition's page collection,
                // the target goes through openBrowsable instead of fetching its content again.
                if (mReaderFragment != null && mReaderFragment!!.pageCollection.id == mCurrentEdition.id){
                  openEdition(target, null, postLoadPageNum)
                } else {
                    //open that one!
                    val screen = PublishedEditionLoadingScreen().apply {
                        publishedEdition = target
                        // The loading screen gets the pullout whose section id equals
                        // pendingSectionId. It gets null when nothing matches or the edition has
                        // no pullouts.
                        templatePullout = target.pullouts?.firstOrNull { it?.sectionid == pendingSectionId }
                    }
                    loadingScreen = screen
                    showLoadingScreen()

                    val activity = this
                    // The edition is requested as template content from the persistent directory
                    // for its publication, edition and template, keyed by the publication guid, so
                    // the listener can check isDownloaded.
                    SdkManagerInstance.sdkManager?.readerManager?.contentManager?.getEdition(target.editionGuid, ContentOptions().apply {
                        pageType = "template"
                        uniqueId = target.publicationGuid
                        requestedPath = ReaderManagerInstance.getInstance().pathManager.getPersistentDirFor(target.publicationGuid, target.editionGuid, target.templateGuid)
                    }, object: IContentManager.IContentListener {
                        override fun deliverContent(content: IContent?) {
                            val pageCollection: PageCollection? = content as PageCollection?
                            try {
                                // This flag can be true only for a TemplateEdition when the
                                // initial options say the content is not downloaded. The lookup
                                // key is the edition guid followed by the epoch publication date;
                                // for example, guid "abc" and date 1700 give "abc1700". If the
                                // found edition's template guid differs from pendingEdition's, a
                                // newer @current has been published.
                                val newEditionPublished: Boolean = if (pageCollection is TemplateEdition) {
                                    if (activity.mInitialContentOptions.downloaded == false) {
                                        //If getting updated @current, check for newly published
                                        val editionKey = pageCollection?.editionGuid + pageCollection?.epochPubDate
                                        val edition = SdkManagerInstance.sdkManager?.publishedEditionsManager?.loadEditionFromFile(editionKey)
                                        edition?.let { savedEdition ->
                                            activity.pendingEdition?.templateGuid != savedEdition.templateGuid
                                        } ?: false
                                    } else {
                                        false
                                    }
                                } else {
                                    false
                                }

                                // Content that is downloaded and not superseded is loaded from
                                // storage. Any other case needs a download, guarded by the
                                // connection and wifi-only checks below.
                                if (pageCollection?.isDownloaded == true && !newEditionPublished) {
                                    SdkManagerInstance.sdkManager?.publishedEditionsManager?.loadEditionContentsAsync(target, PublishedEditionLoadedCallback(activity))
                                } else {
                                    val applicationContext = SdkManagerInstance.sdkManager?.readerManager?.applicationContext
                                    if (!NetworkUtils.isNetworkAvailable(applicationContext)){
                                        activity.hideLoadingScreen()
                                        activity.showErrorMessage(activity.getString(R.string.error_opening_titleOffline), activity.getString(R.string.error_opening_offline))
                                        // The return exits only deliverContent, so no download is
                                        // started.
                                        return
                                    }

                                    val instance = SdkManagerInstance.sdkManager
                                    val wifiOnly: Boolean = instance == null || instance.isWifiOnly
                                    if (!wifiOnly || NetworkUtils.isWifiConnected(applicationContext)) {
                                        activity.setReaderVisibility(View.GONE)
                                        // Both calls receive the same flag: true when there is no
                                        // config or when overlay mode is on.
                                        activity.hideNavBar(if (activity.configSettings == null) true else activity.configSettings.navbarOverlayMode)
                                        activity.hideFooterNavBar(if (activity.configSettings == null || activity.configSettings.navbarOverlayMode) true else false)
                                        // The fetched collection is handed to the loading screen
                                        // before the download begins.
                                        activity.loadingScreen?.bindCollection(pageCollection)


                                        // A superseded @current is downloaded by template guid
                                        // through downloadEditionContent and its own callback, so
                                        // in that case the success and error listener fields are
                                        // not replaced.
                                        if (!newEditionPublished) {
                                            // @target
                                            activity.downloadPublishedEdition(target)
                                        } else {
                                            // @current
                                            SdkManagerInstance.sdkManager?.publishedEditionsManager?.downloadEdition(target, PublishedEditionDownloadedCallback(activity, target), null, true)
                                        }
                                    } else {
                                        activity.hideLoadingScreen()
                                        activity.showErrorMessage(activity.getString(R.string.error_opening_titleWifiOnly), activity.getString(R.string.error_opening_wifiOnly))
                                    }
                                }
                            } catch (e: Throwable) {
                                // Inside this anonymous listener, this refers to the listener
                                // object, so the reported class name is the listener's, not the
                                // activity's.
                                ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, this::class.java.simpleName, e))
                            }
                        }
                        // A failure closes the loading screen and says why, as a failed download does.
                        override fun failed(e: ContentException?) {
                            PublishedEditionDownloadErrorListener(activity).failed(e)
                        }
                    })
                }
            } else {
                SdkManagerInstance.sdkManager?.readerManager?.contentManager?.getEdition(editionGuid, ContentOptions().apply {
                    pageType = "template"
                    uniqueId = mCurrentEdition.publicationId
                }, PublishedEditionContentListener(this))
            }
            // The request fields are cleared after both branches, so each request applies once.
            // pendingSectionId, postLoadPageNum and pendingPageId set above remain until
            // reloadContent consumes them.
            mRequestedEditionGuid = null
            mRequestedPnum = -1
            mRequestedArticleGuid = null
        } catch (e: Throwable){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, this@PublishedEditionReaderActivity::class.java.simpleName, e))
        }
    }

    /**
     * The superclass runs first, then the loading screen is hidden through runOnUiThread. That
     * call runs at once on the UI thread and posts otherwise, so the fragment is removed on the
     * main thread.
     */
    final override fun onContentLoaded() {
        super.onContentLoaded()
        try {
            runOnUiThread(Runnable {
                hideLoadingScreen()
            })
        } catch (e: Throwable){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, this@PublishedEditionReaderActivity::class.java.simpleName, e))
        }
    }

    /**
     * The reader-load listener and reader reference are cleared before anything else, so the
     * reader manager stops pointing at this activity. If isDestroyed already reports true,
     * hideLoadingScreen only drops the fragment reference. The superclass teardown runs last.
     */
    override fun onDestroy() {
        try {
            hideLoadingScreen()
            SdkManagerInstance.sdkManager?.publishedEditionsManager?.removeListeners(pendingEdition, downloadSuccessListener, downloadErrorListener)
            downloadSuccessListener = null
            downloadErrorListener = null
        } catch (e: Throwable){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, this@PublishedEditionReaderActivity::class.java.simpleName, e))
        }
        super.onDestroy()
    }

    /**
     * Only a PublishedEdition is handled here; any other browsable does nothing, because this
     * override never calls super for it.
     */
    final override fun openEdition(browsable: IBrowsable?, pullout: TemplatePullout?, pageNum: Int, forceLoad: Boolean) {
        try {
            if (browsable is PublishedEdition){

                if (pullout != null){
                    // A given pullout replaces pendingSectionId, while a null pullout keeps
                    // whatever section was already pending.
                    pendingSectionId = pullout.sectionid
                }

                // The editions-browsing countdown timer is cancelled and cleared on the UI
                // handler, so it can't fire after a new edition has been chosen.
                mUiHandler.post(Runnable {
                    mEditionsBrowsingCountDownTimer?.cancel()
                    mEditionsBrowsingCountDownTimer = null
                })

                // Only the current edition opened without forceLoad goes to the superclass. Every
                // other case, including the current edition with forceLoad true, takes the lookup
                // and download path.
                if (mCurrentEdition != null && browsable.id == mCurrentEdition.id && !forceLoad){
                    //Standard behaviour
                    super.openEdition(browsable, pullout, pageNum, forceLoad)
                    return
                }
                //if browsable is another published edition, do lookup/download/then open
                //If downloaded, quick access
                val edition: TemplateEdition? = SdkManagerInstance.sdkManager?.publishedEditionsManager?.getTemplateEdition(browsable.publishedGuid)
                // A stored template edition becomes mCurrentEdition and is reloaded with no
                // network access. forceLoad true forces the download path even when the edition is
                // already stored.
                if (edition != null && !forceLoad){
                    mCurrentEdition = edition
                    reloadContent()
                } else {
                    val applicationContext = SdkManagerInstance.sdkManager?.readerManager?.applicationContext
                    // The offline check runs before the loading screen is built, so going offline
                    // shows only the error message.
                    if (!NetworkUtils.isNetworkAvailable(applicationContext)) {
                        showErrorMessage(getString(R.string.error_opening_titleOffline), getString(R.string.error_opening_offline))
                        return
                    }

                    val screen = PublishedEditionLoadingScreen().apply {
                        publishedEdition = browsable
                        templatePullout = pullout
                        readerEdition = mCurrentEdition
                    }
                    loadingScreen = screen
                    showLoadingScreen()

                    val instance = SdkManagerInstance.sdkManager
                    val wifiOnly: Boolean = instance == null || instance.isWifiOnly
                    if (!wifiOnly || NetworkUtils.isWifiConnected(SdkManagerInstance.sdkManager?.readerManager?.applicationContext)) {
                        // The old reader fragment is removed and executePendingTransactions runs
                        // it at once, so the fragment is gone before the download starts.
                        // mReaderFragment is then set to null, so loadContent and reloadContent
                        // treat the next load as fresh.
                        val fragment: Fragment? = mReaderFragment as? Fragment
                        if (fragment != null){
                            supportFragmentManager.beginTransaction().let { fragmentTransaction ->
                                fragmentTransaction.remove(fragment)
                                fragmentTransaction.commit()
                                supportFragmentManager.executePendingTransactions()
                            }
                        }
                        mReaderFragment = null
                        hideNavBar(if (configSettings == null) true else configSettings.navbarOverlayMode)
                        hideFooterNavBar(if (configSettings == null || configSettings.navbarOverlayMode) true else false)
                        setReaderVisibility(View.GONE)

                        downloadPublishedEdition(browsable)
                    } else {
                        // With wifi-only set and no wifi connection, the loading screen closes, this
                        // message is shown and no download is started.
                        hideLoadingScreen()
                        showErrorMessage(getString(R.string.error_opening_titleWifiOnly), getString(R.string.error_opening_wifiOnly))
                    }
                }
            }
        } catch (t: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, PopupContainerActivity.TAG, t))
        }
    }

    /**
     * The value -999 is written both to the config manager and to the user preference key, and
     * only when the config does not already hold it. With no config manager, only the preference
     * is written. This runs before super.setupComponents, so the parent setup reads the new value.
     */
    final override fun setupComponents() {
        try {
            //Set the auto hide nav bars value to -999 where it isn't already
            val configManager = SdkManagerInstance.sdkManager?.readerManager?.configManager
            if (configManager == null || configManager.readerAutoHideNavBars != -999){
                SdkManagerInstance.sdkManager?.readerManager?.configManager?.readerAutoHideNavBars = -999
                ReaderPreferences.getUserPrefs().edit().putInt("isDisappearNavBarEnabled", -999).apply()
            }
        } catch (t: Throwable){
            t.printStackTrace()
        }
        super.setupComponents()
    }

    /**
     * Each call builds a fresh listener pair and stores it in the fields before downloading, so a
     * later unsubscribe targets these listeners. A destroyed activity starts no download.
     */
    fun downloadPublishedEdition(selectedEdition: PublishedEdition){
        try {
            if (!isDestroyed){
                downloadSuccessListener = PublishedEditionDownloadSuccessListener(this)
                downloadErrorListener = PublishedEditionDownloadErrorListener(this)
                SdkManagerInstance.sdkManager?.publishedEditionsManager?.downloadEdition(selectedEdition, downloadSuccessListener, downloadErrorListener, true)
            }
        } catch (e: Throwable){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, this@PublishedEditionReaderActivity::class.java.simpleName, e))
        }
    }

    /**
     * The guid argument may match either the shown edition's editionGuid or the pending edition's
     * templateGuid. max is set before progress because ProgressBar clamps progress to its current
     * max. For example, with an old max of 100, a sizeMax of 500 and a progress of 300, setting
     * progress first would leave it at 100.
     */
    fun updateFooterProgress(progress: Int, sizeMax: Int, guid: String?){
        try {
            //Only update for the edition being shown or loaded
            if ((mCurrentEdition != null && mCurrentEdition?.editionGuid == guid) || (pendingEdition != null && pendingEdition?.templateGuid == guid)){
                val footerBar: TemplateNavigationBar? = mFooterNavBar as? TemplateNavigationBar
                val progressBar: ProgressBar? = footerBar?.progressBar
                progressBar?.post(Runnable {
                    if (progressBar.progress == -1){
                        progressBar.progress = 0
                    }
                    progressBar.max = sizeMax
                    progressBar.progress = progress
                })
            }
        } catch (err: Throwable){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, this::class.java.simpleName, err))
        }
    }

    /**
     * Zero is posted on the bar's own queue, so it runs after any progress updates posted before
     * it.
     */
    fun resetFooterProgress(){
        try {
            val footerBar: TemplateNavigationBar? = if (mFooterNavBar is TemplateNavigationBar) {
                mFooterNavBar as TemplateNavigationBar
            } else {
                null
            }
            footerBar?.progressBar?.let {
                val progressBar = it
                progressBar.post(Runnable {
                    progressBar.progress = 0
                })
            }
        } catch (err: Throwable){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, this::class.java.simpleName, err))
        }
    }

    /**
     * With a reader fragment, the options are copied so mInitialContentOptions stays unchanged.
     * The fragment's first-load state is reset, and one pending target is applied in section, page
     * number, page id order before all three are cleared. Without a fragment, the initial options
     * are used as they are and the pending values are kept. The TemplateReader cast throws for any
     * other fragment type, and that error is caught and reported below.
     */
    fun reloadContent(){
        try {
            var options = mInitialContentOptions
            if (mReaderFragment != null) {
                mReaderFragment?.resetFirstLoad()
                options = ContentOptions(mInitialContentOptions)
                if (!TextUtils.isEmpty(pendingSectionId)){
                    (mReaderFragment as (TemplateReader)).pendingSectionId = pendingSectionId
                } else if (postLoadPageNum > -1){
                    options.pageNum = postLoadPageNum
                } else if (pendingPageId?.isNotEmpty() == true){
                    options.pageId = pendingPageId
                }
                pendingSectionId = null
                postLoadPageNum = -1
                pendingPageId = null
            }
            setReaderVisibility(View.VISIBLE)
            loadContent(mCurrentEdition, options, PublishedEditionCompleteLoadingListener(this))
        } catch (err: Throwable){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, this@PublishedEditionReaderActivity::class.java.simpleName, err))
        }
    }

    /**
     * Visibility is compared right away but changed on the view's queue, so two quick calls with
     * different values can both pass the check, and the last one posted wins.
     */
    fun setReaderVisibility(visibility: Int) {
        try {
            val target: View = findViewById(getReaderFragmentTarget())
            if (target.visibility != visibility) {
                target.post(Runnable {
                    target.visibility = visibility
                })
            }
        } catch (t: Throwable){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, this::class.java.simpleName, t))
        }
    }

    /**
     * While the loading screen is up, requests to show the footer bar are ignored.
     */
    final override fun showFooterNavBar() {
        if (!loadingScreenShown){
            super.showFooterNavBar()
        }
    }

    /**
     * While the loading screen is up, requests to show the top bar are ignored.
     */
    final override fun showNavBar() {
        if (!loadingScreenShown){
            super.showNavBar()
        }
    }

    /**
     * loadingScreenShown is set even when there is no loading screen, which keeps the nav bars
     * hidden. The fragment is added with an asynchronous commit, and a SHOWN_VIEW action named
     * after the fragment's class is sent with the default parameters.
     */
    fun showLoadingScreen(){
        try {
            if (!isDestroyed){
                loadingScreenShown = true
                loadingScreen?.let { target ->
                    supportFragmentManager.beginTransaction()?.let { fragmentTransaction ->
                        fragmentTransaction.add(R.id.reader_fragment_inlayTarget, target, null)
                        fragmentTransaction.commit()
                    }
                    val action = Action(Action.ActionName.SHOWN_VIEW, this::class.java.simpleName)
                    action.addParam(Action.ActionParam.CUSTOM_VIEW, target.javaClass.simpleName)
                    SdkManagerInstance.sdkManager?.readerManager?.actionManager?.addDefaultParams(action)
                    SdkManagerInstance.sdkManager?.readerManager?.actionManager?.notify(action)
                }
            }
        } catch (t: Throwable){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, this::class.java.simpleName, t))
        }
    }

    /**
     * The flag is cleared only while the activity is not destroyed, and then the fragment is
     * removed with an asynchronous commit. The loadingScreen reference is cleared in every case,
     * so a later showLoadingScreen needs a new fragment.
     */
    fun hideLoadingScreen(){
        try {
            if (!isDestroyed){
                loadingScreenShown = false
                loadingScreen?.let { target ->
                    supportFragmentManager.beginTransaction()?.let { fragmentTransaction ->
                        fragmentTransaction.remove(target)
                        fragmentTransaction.commit()
                    }
                }
                loadingScreen = null
            }
            loadingScreen = null
        } catch (t: Throwable){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, this::class.java.simpleName, t))
        }
    }

    /** The published editions of the feed, handed to the editions browser's callback. */
    class EditionsListener(val callback: androidx.transition.EditionsBrowserCallback, val activity: PublishedEditionReaderActivity) : PublishedEditionsListener {
        override fun loaded(model: PublishedEditionsModel?) {
            activity.runOnUiThread { callback.result(model?.editions) }
        }

        override fun failed(e: ContentException) {
            ReaderManager.reportError(e)
            activity.runOnUiThread { callback.result(activity.sdkManager?.publishedEditionsManager?.findEditionsModel()?.editions) }
        }
    }

    companion object {
        const val DEFAULT_FLAG: Int = 0
    }
}
