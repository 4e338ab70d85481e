/*
 * Hosts the template reader and builds its header and footer toolbars from the shared config
 * model, picking a toolbar config by the current page's template name and whether bookmarks are
 * shown. Actions from the reader's action manager arrive in handleAction, which opens popovers,
 * the bookmark reader, the editions and my-content browsers, and web or PDF viewers, and then
 * always passes the action on to the base class. The flags bookmarksShown, popoverVisible and
 * skipBackPress are set by those opening paths and read by onBackPressed, getCurrentPage and the
 * toolbar lookups, so the order in which they change decides which toolbar appears and what a back
 * press does. Pending section and page values are kept until setReader hands them to the next
 * reader. Nearly every method catches Throwable and sends it to ReaderManager.reportError, so a
 * failing step is logged and the rest of that method is skipped, but nothing is thrown to the
 * caller.
 */
package com.sollario.timessdk.ui.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.transition.EditionsBrowserCallback
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.sollario.configlib.model.ConfigModel
import com.sollario.configlib.model.Settings
import com.sollario.configlib.model.ToolbarConfig
import com.sollario.configlib.model.ToolbarItem
import com.sollario.reader_sdk.ActionRunnable
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.activity.popups.PopupContainerActivity
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.content.ContentOptions
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.content.PSContentManager
import com.sollario.reader_sdk.component.listener.IBrowsable
import com.sollario.reader_sdk.component.listener.ReaderLoadListener
import com.sollario.reader_sdk.component.menu.PSMenuHelper
import com.sollario.reader_sdk.component.`object`.config.IConfigMenu
import com.sollario.reader_sdk.component.`object`.config.IConfigNavigationBar
import com.sollario.reader_sdk.component.`object`.config.PSConfigAction
import com.sollario.reader_sdk.component.`object`.config.PSConfigItemState
import com.sollario.reader_sdk.component.`object`.content.BaseContent
import com.sollario.reader_sdk.component.`object`.content.BaseReaderPage
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.PageGroup
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.reader_sdk.component.`object`.content.template.TemplateEdition
import com.sollario.reader_sdk.component.`object`.content.template.TemplatePage
import com.sollario.reader_sdk.component.`object`.content.template.TemplatePullout
import com.sollario.reader_sdk.component.`object`.content.template.TemplateSection
import com.sollario.reader_sdk.component.preferences.ReaderPreferences
import com.sollario.reader_sdk.fragment.BaseFragment
import com.sollario.reader_sdk.fragment.WebViewFragment
import com.sollario.reader_sdk.fragment.reader.IReader
import com.sollario.reader_sdk.fragment.reader.PSReader
import com.sollario.reader_sdk.activity.FragmentHolderActivity
import com.sollario.reader_sdk.component.navigation.PSNavigationBarView
import com.sollario.reader_sdk.component.`object`.content.PageCollection
import com.sollario.reader_sdk.fragment.simple.PdfFragment
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.timessdk.data.model.PublishedEdition
import com.sollario.timessdk.sdk.SdkManager
import com.sollario.timessdk.ui.fragment.reader.TemplateReader
import com.sollario.timessdk.ui.fragment.reader.bookmark.BookmarkReader
import com.sollario.timessdk.ui.fragment.reader.contentbrowser.EditionsBrowserFragment
import com.sollario.timessdk.ui.fragment.reader.contentbrowser.MyContentBrowserFragment
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentAccessExpired
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentArticleMedia
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentEditionUpdated
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentErrorMessage
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentHelperScreens
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentOldArticle
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentWorking
import com.sollario.timessdk.ui.widget.TemplateNavigationBar
import com.sollario.timessdk.ui.widget.TemplatesMenuDrawer
import com.sollario.timessdk.ui.widget.TemplatesMenuHelper
import com.sollario.timessdk.ui.widget.carousel.TemplateCarouselView
import com.sollario.utilities.ColourUtils
import com.sollario.timessdk.util.IContentDelegate
import com.sollario.utilities.NetworkUtils
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R
import kotlin.math.roundToInt

/**
 * Subclasses can replace the reader container id and the factories for the bookmark reader and
 * content browsers. Most lifecycle and config overrides are final, so toolbar and menu behaviour
 * can only change through those hooks.
 */
open class TemplateReaderActivity : PopupContainerActivity() {

    /**
     * Set when showStandaloneFragment opens the "oldContent" popover. While popoverVisible is
     * true, onBackPressed removes this fragment and calls forceUpdateEdition with its editionId;
     * the popover's own close delegate also nulls it.
     */
    var oldArticleFragment: FragmentOldArticle? = null
    /**
     * Holds the working dialog, and also the error message fragment (showStandaloneFragment stores
     * that here too), so hideWorkingFragment removes whichever of the two was opened last.
     */
    var workingFragment: FragmentWorking? = null
    /**
     * Removed when a CLOSE_VIEW action names "accessExpired", or left for the back stack
     * otherwise.
     */
    var accessExpiredFragment: FragmentAccessExpired? = null
    /**
     * Created in showPdfOrBookmarks; handleAction uses it to scroll to a bookmarked page and to
     * share, and getCurrentPage returns its selected page while bookmarks are shown.
     */
    var bookmarkReader: BookmarkReader? = null
    /**
     * True from showPdfOrBookmarks until a back press with neither skipBackPress nor the page
     * browser active. While true, both toolbar lookups return the bookmarks configs, and bookmark
     * toggle and share actions go to the bookmark reader.
     */
    var bookmarksShown: Boolean = false

    /**
     * Captured once in setupComponents from SdkManagerInstance; stays null if the SDK instance is
     * missing, in which case every toolbar lookup below returns null.
     */
    var sdkManager: SdkManager? = null
    /**
     * Same config model as sdkManager.configModel at setup time; used for toolbar padding,
     * keylines and menu settings.
     */
    var configModel: ConfigModel? = null

    /**
     * Given to the reader, both nav bars, the bookmark reader and the old-article popover so they
     * can ask for the edition being read.
     */
    var contentDelegate: IContentDelegate? = null

    var placeholderBitmap: Bitmap? = null
    var placeholderImageBase64: String? = null

    var videoPlaceholderBitmap: Bitmap? = null
    var videoPlaceholderImageBase64: String? = null

    /**
     * Found in setupViews; like the two views below it, it is null if the layout lacks that id.
     */
    var popoverContainer: View? = null
    var readerContainer: View? = null
    /**
     * Covers the reader while a popover shows; setPopoverVisibility is the only place that changes
     * its visibility.
     */
    var touchBlocker: View? = null

    /**
     * Read by openEdition to choose the section to load, then handed to the reader and cleared in
     * setReader.
     */
    var pendingSectionId: String? = null
    /**
     * Page id to open at; openEdition uses it either to jump within the loaded edition or as
     * ContentOptions.pageId for a new load, and setReader clears it.
     */
    var pendingPageId: String? = null
    /**
     * True while a full-screen popover (old article, access expired, working, edition updated,
     * error) is shown. onBackPressed checks it first and does not pop the back stack while it is
     * set.
     */
    var popoverVisible: Boolean = false
    /**
     * Set when the article media viewer opens, so the next back press while bookmarks are shown
     * closes only the viewer and keeps bookmarksShown true.
     */
    var skipBackPress: Boolean = false
    /**
     * Page number given to the reader through setPostLoadPageJumpNum; -1 means no jump and is
     * restored after each hand-off.
     */
    var postLoadPageNum: Int = -1

    /**
     * Returns true if any toolbar item has a "ShowWhenSectionArticleSelected" state and a previous page exists,
     * switching those items to that custom state.
     */
    fun hasSectionArticleItems(items: List<*>?, previousPage: BaseReaderPage?): Boolean {
        // Null or empty lists have no matching items, so the result is false with no state
        // changes.
        if (items.isNullOrEmpty()) {
            return false
        }
        // The result is overwritten by each matching item, but previousPage is the same for all of
        // them, so it ends true exactly when previousPage is non-null and at least one ToolbarItem
        // has the "ShowWhenSectionArticleSelected" state. Example: two matching items and a null
        // previousPage give false, and both are reset to DEFAULT.
        var hasItems = false
        // Entries that are not ToolbarItem are skipped silently.
        for (item in items.filterIsInstance<ToolbarItem>()) {
            // Only items that define this named state are touched; all others keep whatever state
            // they had.
            if (item.states?.get("ShowWhenSectionArticleSelected") != null) {
                if (previousPage != null) {
                    hasItems = true
                    try {
                        val states = item.states
                        // The key was already found non-null above; this re-check runs against the
                        // same map before the three state fields are written.
                        if (states != null && states.containsKey("ShowWhenSectionArticleSelected")) {
                            // Moving to CUSTOM with the named state makes the toolbar render the
                            // item from its "ShowWhenSectionArticleSelected" entry rather than the
                            // default.
                            item.setCurrentState(PSConfigItemState.ITEM_STATE.CUSTOM)
                            item.stateName = "ShowWhenSectionArticleSelected"
                            item.customState = item.states?.get("ShowWhenSectionArticleSelected")
                        }
                    } catch (e: Throwable) {
                        ReaderManager.reportError(
                            ContentException(
                                ContentException.Reason.EXCEPTION, "ToolbarItem", e
                            )
                        )
                    }
                } else {
                    // With no previous page to go back to, the item is returned to its DEFAULT
                    // state so a custom state set by an earlier call does not linger.
                    item.setCurrentState(PSConfigItemState.ITEM_STATE.DEFAULT)
                    hasItems = false
                }
            }
        }
        return hasItems
    }

    /**
     * Target container for the bookmark reader in showPdfOrBookmarks; subclasses with another
     * layout must override this.
     */
    open fun getReaderContainerId(): Int {
        return R.id.reader_fragment_inlayTarget
    }

    /**
     * The base call comes first, then mReaderFragment is read, so the properties are applied to
     * the reader that the base class now holds.
     */
    final override fun setReader(reader: IReader) {
        super.setReader(reader)

        try {
            // Turns off the config manager's native share, so sharing is left to the SHARE_PAGE
            // handling in handleAction.
            ReaderManagerInstance.getInstance().configManager.disableNativeShare(true)

            // Set properties on the reader...
            if (mReaderFragment is TemplateReader) {
                (mReaderFragment as TemplateReader).contentDelegate = contentDelegate
                (mReaderFragment as TemplateReader).pendingSectionId = pendingSectionId
                // The pending section id, page number and page id are applied only when the reader
                // is a TemplateReader; any other reader leaves them pending for the next call.
                // With no pending number the reader keeps the page its options ask for.
                if (postLoadPageNum > -1) mReaderFragment.setPostLoadPageJumpNum(postLoadPageNum)
                (mReaderFragment as TemplateReader).pendingPageId = pendingPageId

                // Clearing right after the hand-off means each pending position is used by one
                // reader only; a later setReader without new values starts with no section, page
                // id or jump (-1).
                pendingSectionId = null
                postLoadPageNum = -1
                pendingPageId = null
            }

        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION, javaClass.simpleName, e
                )
            )
        }
    }

    /**
     * Runs the base setup first, then stores the SDK manager and config model that later setup
     * calls (setupFooter, setupHeader, getConfigMenu) depend on.
     */
    override fun setupComponents() {
        super.setupComponents()
        try {
            // A reader started on its own brings the template SDK up; its bars and menu are
            // built again once the app's config is in.
            val sdk = SdkManagerInstance.sdkManager
                ?: SdkManager(ReaderManagerInstance.getInstance()).also { SdkManagerInstance.sdkManager = it }
            sdkManager = sdk
            configModel = sdk.configModel
            if (configModel == null) {
                sdk.loadConfig { model ->
                    runOnUiThread {
                        configModel = model
                        if (model != null && !isDestroyed) setupHeader(true)
                    }
                }
            }
            // The delegate reads mCurrentEdition on every call rather than keeping a copy, so
            // holders always see the edition loaded at that moment, including after openEdition
            // loads a new one.
            contentDelegate = TemplateReaderContentDelegate(this)
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION, javaClass.simpleName, e
                )
            )
        }
    }

    /**
     * Nav bar items are removed before the base class handles the change, so the toolbars are
     * rebuilt from scratch for the new orientation rather than keeping old items.
     */
    final override fun onConfigurationChanged(newConfig: Configuration) {
        // Called onRotate...
        removeNavBarItems()
        super.onConfigurationChanged(newConfig)

        // The menu is refreshed after the base handling so it is redrawn with the new
        // configuration.
        if (mMenuDrawer is TemplatesMenuDrawer) {
            (mMenuDrawer as TemplatesMenuDrawer).refreshToolbars(null, false)
        }
    }

    override fun setupViews() {
        super.setupViews()

        try {
            // Looks up the container views after the base class has set the content view; missing
            // ids leave the fields null.
            // The bars are sized before the base class sets them up, so they are found first.
            mHeaderNavBar = findViewById(R.id.navigationBar)
            mFooterNavBar = findViewById(R.id.footerNavigationBar)
            readerContainer = findViewById(R.id.reader_container)
            popoverContainer = findViewById(R.id.popoverContainer)

            // Intercept touches when the popup is showing...
            touchBlocker = findViewById(R.id.reader_touchBlocker)
            // An empty click listener makes the blocker consume taps, so taps on the popover
            // backdrop never reach the reader below.
            touchBlocker?.setOnClickListener { }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION, javaClass.simpleName, e
                )
            )
        }
    }

    /**
     * Expects View.VISIBLE, View.INVISIBLE or View.GONE. Callers pass VISIBLE when a popover or
     * browser opens over the reader and GONE when it closes.
     */
    fun setPopoverVisibility(visibleFlag: Int) {
        try {
            val visibility = touchBlocker?.visibility
            // Compares against the visibility the view has now, not any change still waiting to
            // run, and skips the post when they already match.
            if (visibility != visibleFlag) {
                // The change is posted to the view's queue, so it takes effect after the current
                // work on the UI thread rather than at once.
                touchBlocker?.post { touchBlocker?.visibility = visibleFlag }
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION, javaClass.simpleName, e
                )
            )
        }
    }

    /**
     * Layout that holds the reader container, popover container and touch blocker looked up in
     * setupViews.
     */
    override fun getLayout(): Int {
        return R.layout.activity_templatereader_overlay
    }

    final override fun setupFooterNavBar(
        config: IConfigNavigationBar?,
        showDivider: Boolean,
        showLogo: Boolean
    ) {
        // Short form used by the base class: no back-page button and the page number shown.
        setupFooterNavBar(config, showDivider, false, showLogo, true)
    }

    final override fun setupFooterNavBar(
        config: IConfigNavigationBar?,
        showDivider: Boolean,
        showBackPageBtn: Boolean,
        showLogo: Boolean,
        showPageNum: Boolean
    ) {
        // Set min height..
        if (config is ToolbarConfig && config.height != null) {
            // The configured height is multiplied by the SDK scale (1.0 when there is no SDK
            // instance) and rounded. Example: height 48 at scale 2.0 gives 96 px.
            val height = config.height!!.toInt()
            val scaled =
                (height * (SdkManagerInstance.sdkManager?.scale ?: 1.0f)).roundToInt()
            // Heights of 0 or less leave the bar as it is, and the bar is only resized when the
            // scaled value differs from its current height, which avoids needless relayouts.
            if (height > 0 && mFooterNavBar.height != scaled) {
                mFooterNavBar?.updateHeight(scaled)
            }
        }

        // The base setup runs after the height change, so items are laid out in the resized bar.
        super.setupFooterNavBar(
            config,
            showDivider,
            showBackPageBtn,
            showLogo,
            showPageNum
        )
    }

    /**
     * The base footer is built first so mFooterNavBar exists before the delegate and padding are
     * applied.
     */
    override fun setupFooter() {
        super.setupFooter()
        try {
            // Only the template nav bar takes the content delegate and per-side item padding;
            // other bar types get only the container padding below.
            if (mFooterNavBar is TemplateNavigationBar) {
                (mFooterNavBar as TemplateNavigationBar).setDelegate(contentDelegate)

                // Add padding to the toolbar items...
                (mFooterNavBar as TemplateNavigationBar).setLeftItemPadding(configModel?.footerToolbar?.leftItemPadding)
                (mFooterNavBar as TemplateNavigationBar).setRightItemPadding(configModel?.footerToolbar?.rightItemPadding)
            }

            // Each side of itemsPadding is optional; a null side keeps the container's existing
            // padding. Example: left 8 with the rest null changes only the left padding to 8.
            val padding = configModel?.footerToolbar?.itemsPadding
            if (padding != null && mFooterNavBar != null && mFooterNavBar.itemsContainer != null) {
                val container = mFooterNavBar.itemsContainer

                container!!.setPadding(
                    padding.left ?: container.paddingLeft,
                    padding.top ?: container.paddingTop,
                    padding.right ?: container.paddingRight,
                    padding.bottom ?: container.paddingBottom
                )
            }

        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION, javaClass.simpleName, e
                )
            )
        }
    }

    /**
     * Mirrors setupFooter for the header, then adds the keyline colour and height from the header
     * toolbar config.
     */
    final override fun setupHeader(hasHeader: Boolean) {
        super.setupHeader(hasHeader)
        try {
            // Only a template nav bar receives the content delegate.
            if (mHeaderNavBar is TemplateNavigationBar) {
                (mHeaderNavBar as TemplateNavigationBar).setDelegate(contentDelegate)
            }
            val padding = configModel?.headerToolbar?.itemsPadding

            // As in the footer, null sides of itemsPadding keep the container's current padding.
            if (padding != null && mHeaderNavBar != null && mHeaderNavBar.itemsContainer != null) {
                val container = mHeaderNavBar.itemsContainer

                container!!.setPadding(
                    padding.left ?: container.paddingLeft,
                    padding.top ?: container.paddingTop,
                    padding.right ?: container.paddingRight,
                    padding.bottom ?: container.paddingBottom
                )
            }

            // Set the keyline colour & height...
            val keyline = configModel?.headerToolbar?.keyline
            // Without a keyline entry in the config the keyline view keeps whatever colour, height
            // and visibility the layout gave it.
            if (keyline != null) {
                // The colour string is parsed by ColourUtils.parseColour and set as the keyline
                // background.
                mHeaderNavBar?.keyline?.setBackgroundColor(
                    ColourUtils.parseColour(keyline.colour)
                )
                val params = mHeaderNavBar?.keyline?.layoutParams
                val height = keyline.height
                // The keyline height is scaled the same way as toolbar heights. Example: height 1
                // at scale 3.0 gives 3 px.
                val scaled = SdkManagerInstance.sdkManager?.scale ?: 1.0f
                // Only the layout params object is changed here; the posted visibility change
                // below triggers the layout that applies it.
                params?.height = (scaled * height!!.toInt()).roundToInt()

                // Show the keyline once it has been sized...
                if (mHeaderNavBar?.keyline?.visibility != View.VISIBLE) {
                    mHeaderNavBar?.keyline?.post { mHeaderNavBar?.keyline?.visibility = View.VISIBLE }
                }
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION, javaClass.simpleName, e
                )
            )
        }
    }

    final override fun setupHeaderNavBar(
        config: IConfigNavigationBar?,
        backBtnInToolbar: Boolean,
        showLogo: Boolean
    ) {
        setupHeaderNavBar(config, backBtnInToolbar, false, showLogo, true)
    }

    /**
     * The same height rule as the footer: a positive configured height, scaled and rounded,
     * replaces the header's height only when it differs.
     */
    final override fun setupHeaderNavBar(
        config: IConfigNavigationBar?,
        backBtnInToolbar: Boolean,
        showFooterBtns: Boolean,
        showLogo: Boolean,
        hasHeader: Boolean
    ) {
        // Set max height..
        if (config is ToolbarConfig && config.height != null) {
            val height = config.height!!.toInt()
            val scaled = (height * (SdkManagerInstance.sdkManager?.scale ?: 1.0f)).roundToInt()
            if (height > 0 && mHeaderNavBar.height != scaled) {
                mHeaderNavBar?.updateHeight(scaled)
            }
        }

        super.setupHeaderNavBar(
            config,
            backBtnInToolbar,
            showFooterBtns,
            showLogo,
            hasHeader
        )
    }

    /**
     * The drawer is locked closed, so a swipe cannot open it; it opens only through openDrawer,
     * which handleAction calls for the "Settings" custom view.
     */
    final override fun setupMenu() {
        super.setupMenu()
        try {
            // Disable swipe...
            mMenuDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            mMenuDrawer.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {})
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION, javaClass.simpleName, e
                )
            )
        }
    }

    /**
     * A template edition never opens the page browser on first load, whatever the base class
     * decides.
     */
    final override fun shouldOpenPageBrowserOnFirstLoad(edition: ReaderEdition): Boolean {
        return super.shouldOpenPageBrowserOnFirstLoad(edition) && edition !is TemplateEdition
    }

    /**
     * Hook for subclasses to supply their own bookmark reader; showPdfOrBookmarks calls it on each
     * opening.
     */
    open fun createBookmarkReader(): BookmarkReader {
        return BookmarkReader()
    }

    /**
     * Opens the bookmark reader in the reader container at the given page id, or with no page id
     * when it is empty.
     */
    open fun showPdfOrBookmarks(pageId: String?) {
        try {
            // Close the page browser...
            if (isPageBrowserVisible) {
                // Closing the page browser comes first, while bookmarksShown is still false, so
                // that back press pops the browser without refreshing the controls.
                onBackPressed()
            }
            // Set before the reader is created so that toolbar lookups and getCurrentPage switch
            // to bookmarks mode from the first refresh.
            bookmarksShown = true

            // Disable the standard observer...
            SdkManagerInstance.sdkManager?.readerManager?.actionManager
                ?.disableObserver(if (mReaderFragment is TemplateReader) mReaderFragment as TemplateReader else null)

            // The standard observer on the TemplateReader stays disabled until a CUSTOM_ACTION
            // named "bookmarksDismissed" re-enables it in handleAction.
            notifyShownView("OPEN_BOOKMARK")

            val reader = createBookmarkReader()
            bookmarkReader = reader
            reader.contentDelegate = contentDelegate

            val args = Bundle()
            // The page id goes in under "currentpageid" only when it is non-empty; otherwise the
            // reader gets an empty argument bundle.
            if (!TextUtils.isEmpty(pageId)) {
                args.putString("currentpageid", pageId)
            }
            reader.arguments = args

            val transaction = supportFragmentManager.beginTransaction()
            // Replacing the reader container and adding the entry named "BookmarkReader" lets a
            // back press bring the template reader back.
            transaction.replace(getReaderContainerId(), reader, null)
            transaction.addToBackStack("BookmarkReader")
            transaction.commit()
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION, javaClass.simpleName, e
                )
            )
        }
    }

    /**
     * Hook for subclasses to supply their own content browser for openMyContent.
     */
    open fun createMyContentBrowser(): MyContentBrowserFragment {
        return MyContentBrowserFragment()
    }

    /**
     * Builds the loader for the editions browser without running it; openEditionsBrowser stores it
     * in loadEditionsRunnable.
     */
    open fun getEditionsForBrowser(callback: EditionsBrowserCallback): Runnable {
        return ActionRunnable(25, this, callback)
    }

    /** The editions browser's loader (run by getEditionsForBrowser's ActionRunnable). */
    fun loadEditionsForBrowser(callback: EditionsBrowserCallback) {
        try {
            val publicationId = mCurrentEdition.publicationId
            val applicationGuid = getString(R.string.applicationGuid)
            val accountGuid = getString(R.string.accountGuid)
            // Online, preview editions are downloaded for the current publication and passed
            // to callback.result when the download completes. Offline, the stored published
            // editions for the application guid are passed at once, and that list can be null.
            if (NetworkUtils.isNetworkAvailable(this)) {
                sdkManager?.downloadPreviewEditions(publicationId, applicationGuid, accountGuid) { editions ->
                    callback.result(editions)
                }
            } else {
                callback.result(
                    sdkManager?.publishedEditionsManager?.findEditionsModel(applicationGuid)?.editions
                )
            }
        } catch (e: Exception) {
            // Only Exception is caught here, and callback.result is not called when it is, so
            // the browser receives no pages.
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION, javaClass.simpleName, e
                )
            )
        }
    }

    open fun createEditionsBrowser(): EditionsBrowserFragment {
        return EditionsBrowserFragment()
    }

    /**
     * Restarts by building a task-clearing intent for the launch activity's component and then
     * finishing this activity. The OK button of the delete-all-data dialog calls this.
     */
    fun restartApplication(context: TemplateReaderActivity) {
        try {
            val packageManager: PackageManager = context.packageManager
            val intent: Intent? = packageManager.getLaunchIntentForPackage(context.packageName)
            context.startActivity(Intent.makeRestartActivityTask(intent?.component))
            context.finish()
        } catch (e: Exception) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION, javaClass.simpleName, e
                )
            )
        }
    }

    /**
     * Either moves within the edition that is already loaded or loads a new one. forceLoad skips
     * the first path even for the same edition, which forceUpdateEdition relies on after deleting
     * the stored copy.
     */
    open fun openEdition(
        toOpen: IBrowsable?,
        pullout: TemplatePullout? = null,
        pageNum: Int = -1,
        forceLoad: Boolean = false
    ) {
        try {
            // The current reader must be a TemplateReader; any other reader type makes the cast
            // fail, and the error is reported without loading anything.
            val reader = mReaderFragment as TemplateReader
            val pageCollection =
                reader.pageCollection as TemplateEdition?

            // When resuming from bg check back at feed / edition level...
            if ((pageCollection != null) && (toOpen?.id == pageCollection.id) && !forceLoad) {
                // The pullout is matched to a section by comparing the section's sectionGuid with
                // pullout.sectionid.
                if (pullout != null) {
                    // Find the pullout section, and scroll to it...
                    val pullSection = pageCollection.templateSections
                        ?.firstOrNull { section -> section.sectionGuid == pullout.sectionid }

                    // When no section matches, control falls to the return below, so nothing moves
                    // and nothing loads.
                    if (pullSection != null) {
                        goToSectionPullout(pullSection)
                        return
                    }

                } else if (toOpen != null) {
                    // A page number of 0 or more wins over pendingPageId.
                    if (pageNum > -1) {
                        mReaderFragment.goToPage(pageNum)
                        return
                    } else {
                        // Open at first page or pendingPageId...
                        if (pendingPageId?.isNotEmpty() == true) {
                            // The pending page id is looked up among the loaded page groups; when
                            // it is not found the call ends without moving.
                            val page =
                                mReaderFragment.pageGroups.getPageById(
                                    pendingPageId
                                )

                            if (page != null) {
                                mReaderFragment.goToPage(page.pageNum)
                                return
                            }
                        } else {
                            // With neither a page number nor a pending page id the reader goes
                            // back to page 1.
                            mReaderFragment.goToPage(1)
                        }
                    }
                }
                return
            }

            // From here a new load happens, so the old toolbar items are removed first to be
            // rebuilt for the new content.
            removeNavBarItems()

            // new content options based on the initial options...
            val loadingOptions =
                ContentOptions(mInitialContentOptions)

            // If a pullout is present find the matching sectionId...
            if (pullout != null) {
                // Only one start position is used, in this order: the pullout's section, the
                // pending section, the page number, the pending page id. Example: no pullout,
                // empty pendingSectionId and pageNum 5 sets loadingOptions.pageNum to 5 and
                // ignores pendingPageId. The section choices go on the reader, the page choices on
                // the copied ContentOptions.
                reader.pendingSectionId = pullout.sectionid
            } else if (!TextUtils.isEmpty(pendingSectionId)) {
                reader.pendingSectionId = pendingSectionId
            } else if (pageNum > -1) {
                loadingOptions.pageNum = pageNum
            } else {
                if (pendingPageId?.isNotEmpty() == true) {
                    loadingOptions.pageId = pendingPageId
                }
            }

            // toOpen must be a ReaderEdition; a null or other IBrowsable fails the cast and is
            // reported.
            loadContent(toOpen as ReaderEdition, loadingOptions, mLoadListener)
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION, PopupContainerActivity.TAG, e
                )
            )
        }
    }

    /**
     * Jumps the template reader to the first page group holding a pullout page of the given
     * section.
     */
    fun goToSectionPullout(section: TemplateSection) {
        try {
            val reader = mReaderFragment as TemplateReader
            val pageCollection =
                reader.pageCollection as TemplateEdition

            // find the pages and scroll to it...
            var pageNum: Int = -1
            // Each page is cast to TemplatePage and matched on both section name and isPullout;
            // the first group with such a page is taken.
            pageCollection.pageGroups
                ?.find { pageGroup: PageGroup? ->

                    // Find first page of that section...
                    pageGroup?.pages
                        ?.find { page: BaseReaderPage? ->

                            page as TemplatePage
                            page.section == section.name
                                    && page.isPullout
                        } != null
                }

                ?.let { pageGroup: PageGroup ->

                    pageNum = pageCollection.pageGroups.indexOf(pageGroup)
                }

            // The value passed on is the group's index in pageGroups, not a page number, so
            // goToIndex is used instead of goToPage. When no group matches, the index stays -1 and
            // the reader does not move.
            if (pageNum != -1) {
                (mReaderFragment as TemplateReader).goToIndex(pageNum)
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION, javaClass.simpleName, e
                )
            )
        }
    }

    fun openExternalUrl(url: String?, mimeType: String?) {
        try {
            // A null or empty url does nothing.
            if (!TextUtils.isEmpty(url)) {
                val intent =
                    Intent(Intent.ACTION_VIEW)
                // With a MIME type the data and type are set together; without one only the data
                // is set and the system works out the type from the URI.
                if (mimeType != null) {
                    intent.setDataAndType(Uri.parse(url), mimeType)
                } else {
                    intent.data = Uri.parse(url)
                }

                // If no app can handle the intent, startActivity throws and the error is reported.
                startActivity(intent)
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION, javaClass.simpleName, e
                )
            )
        }
    }

    final override fun loadContent(
        reader: ReaderEdition?,
        options: ContentOptions?,
        loadListener: ReaderLoadListener?
    ) {
        // The base load starts before the tutorial check, so the helper screens are shown over
        // content that is already loading. The edition is read by the template reader unless the
        // options name another.
        val opts = options ?: ContentOptions()
        if (opts.fragmentClass == null) {
            opts.fragmentClass = readerFragmentClass
        }
        super.loadContent(reader, opts, loadListener)
        try {
            // Show help on first use...
            val prefs = ReaderPreferences.getUserPrefs()
            // The check is on the key's presence, not its value, and the key is written even when
            // showHelperScreens finds no slides, so the helper screens are tried once per install.
            if (!prefs.contains("shownTutorial")) {
                showHelperScreens("helper")
                prefs.edit().putBoolean("shownTutorial", true).apply()
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION, PopupContainerActivity.TAG, e
                )
            )
        }
    }

    /**
     * Works only while the SDK is active; it takes the first published edition listed for the
     * current edition's guid and opens it through openEditionDelayed.
     */
    fun openLatestEdition() {
        try {
            val sdk = SdkManagerInstance.sdkManager
            if (sdk != null && sdk.isActive) {
                val editionsManager = sdk.publishedEditionsManager

                var edition: PublishedEdition? = null
                if (editionsManager != null) {
                    val pageCollection = mReaderFragment.pageCollection
                    edition =
                        editionsManager.findEditionsModel(
                            editionGuid = pageCollection?.editionGuid
                        )?.editions?.get(0)
                }

                // A null edition, for example when there is no editions manager, makes
                // openEditionDelayed do nothing.
                openEditionDelayed(edition, null)
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION, javaClass.simpleName, e
                )
            )
        }
    }

    /**
     * Finds the edition, deletes its downloaded template copy and reopens it with forceLoad so the
     * same-id shortcut in openEdition is skipped.
     */
    fun forceUpdateEdition(editionId: String?) {
        try {
            val sdk = SdkManagerInstance.sdkManager
            if (sdk != null && sdk.isActive) {
                var edition: PublishedEdition? = null
                // With a null or empty id the first published edition listed for that id is used;
                // otherwise the id is looked up with findEdition across all published editions.
                if (TextUtils.isEmpty(editionId)) {
                    val editionsManager = sdk.publishedEditionsManager
                    if (editionsManager != null) {
                        val result =
                            editionsManager.findEditionsModel(editionGuid = editionId)
                        if (result != null) {
                            val list = result.editions
                            if (list != null) {
                                edition = list.firstOrNull()
                            }
                        }
                    }
                } else {
                    val editionsManager = sdk.publishedEditionsManager
                    if (editionsManager != null) {
                        edition = editionsManager.findEditionByGuid(
                            editionId ?: "",
                            editionsManager.findEditionsModel()
                        )
                    }
                }

                // An edition not found is reported as INVALID_EDITION; an edition found with a
                // content manager that is not a PSContentManager does nothing.
                if (edition != null) {
                    val contentManager = sdk.readerManager?.contentManager
                    if (contentManager != null && contentManager is PSContentManager) {
                        // The reader is emptied and the working popover is shown before the
                        // delete, so the user sees progress and cannot touch stale pages.
                        mReaderFragment.resetContents()
                        showWorkingDialog(null)

                        // Trigger an update to the edition...
                        val deleteOptions =
                            ContentOptions()
                        // The delete is limited to downloaded content of page type "template".
                        deleteOptions.pageType = "template"
                        deleteOptions.downloaded = true
                        contentManager.deleteEditionsByGuid(
                            listOf(edition.id),
                            object : IContentManager.IContentListListener<ReaderEdition> {
                                // The reopen runs only after the delete reports success; both
                                // callbacks remove the working popover first.
                                override fun deliverContent(content: List<ReaderEdition>?) {
                                    hideWorkingFragment()
                                    openEdition(edition, forceLoad = true)
                                }

                                override fun failed(ex: ContentException?) {
                                    hideWorkingFragment()
                                    ReaderManager.reportError(ex)
                                }
                            },
                            deleteOptions
                        )
                    }
                } else {
                    ReaderManager.reportError(
                        ContentException(
                            ContentException.Reason.INVALID_EDITION,
                            javaClass.simpleName
                        )
                    )
                }
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION, javaClass.simpleName, e
                )
            )
        }
    }

    /**
     * Hides the touch blocker, clears popoverVisible and removes the working or error fragment
     * held in workingFragment. LOGIN_SUCCESS, LOGIN_FAILED and ACCESS_CHECK_USER_FAILED call this,
     * as do both callbacks of forceUpdateEdition.
     */
    fun hideWorkingFragment() {
        try {
            setPopoverVisibility(View.GONE)
            popoverVisible = false

            if (workingFragment != null) {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.remove(workingFragment as FragmentWorking)
                transaction.commit()
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION, javaClass.simpleName, e
                )
            )
        }
    }

    /**
     * Every action reaches super.handleAction after the local handling, even when a branch acted
     * on it or threw. The only exception is the media view close, which returns true early.
     */
    override fun handleAction(action: Action?): Boolean {
        try {
            val paramMap = action?.params

            when (action?.name) {
                // The first OPEN_BOOKMARK opens the bookmark reader at the page; later ones while
                // it is shown only scroll it. A missing or empty PAGE_GUID is ignored.
                Action.ActionName.OPEN_BOOKMARK -> {
                    var pageGuid: Any? = null
                    if (paramMap != null) pageGuid = paramMap[Action.ActionParam.PAGE_GUID]
                    if (pageGuid is String && !TextUtils.isEmpty(pageGuid)) {
                        if (!bookmarksShown) {
                            showPdfOrBookmarks(pageGuid)
                        } else {
                            bookmarkReader?.scrollToPage(pageGuid)
                        }
                    }
                }

                Action.ActionName.BOOKMARK_ADDED, Action.ActionName.BOOKMARK_REMOVED -> {
                    // Handled only while bookmarks are shown and the page browser is visible; at
                    // other times the base class alone handles it.
                    if (bookmarksShown && isPageBrowserVisible) {
                        var pageGuid: Any? = null
                        if (paramMap != null) pageGuid = paramMap[Action.ActionParam.PAGE_GUID]
                        if (pageGuid is String && !TextUtils.isEmpty(pageGuid)) {
                            // currentPage resolves to the bookmark reader's selected page through
                            // getCurrentPage. When it is the page in the action, its bookmark flag
                            // is flipped; otherwise a STATE param is added from the current page's
                            // flag, and the base class then receives the action with that param.
                            if (pageGuid == currentPage?.pageId) {
                                currentPage?.setIsBookmarked(!(currentPage?.isBookmarked ?: false))
                            } else {
                                action.addParam(
                                    Action.ActionParam.STATE,
                                    if (currentPage?.isBookmarked == true) PSConfigItemState.ITEM_STATE.ACTIVE
                                    else PSConfigItemState.ITEM_STATE.DEFAULT
                                )
                            }
                        } else {
                            // No page guid in the action means the current page's flag is flipped.
                            currentPage?.setIsBookmarked(!(currentPage?.isBookmarked ?: false))
                        }
                    }
                }

                Action.ActionName.ADD_BOOKMARK, Action.ActionName.REMOVE_BOOKMARK -> {
                    // Toggles the current page's bookmark through the bookmark manager, but only
                    // in bookmarks mode.
                    if (bookmarksShown) {
                        SdkManagerInstance.sdkManager?.readerManager
                            ?.bookmarkManager
                            ?.toggleBookmark(
                                currentPage,
                                getCurrentEdition(),
                                true,
                                null
                            )
                    }
                }

                Action.ActionName.OPEN_CUSTOM_VIEW -> {
                    // The CUSTOM_VIEW param must be a non-empty String; its value selects the view
                    // below, and an unknown value does nothing here.
                    if (paramMap != null && paramMap.containsKey(Action.ActionParam.CUSTOM_VIEW)) {
                        val customView =
                            paramMap[Action.ActionParam.CUSTOM_VIEW]
                        if (customView is String && !TextUtils.isEmpty(customView)) {
                            when (customView) {
                                "DismissBookmarks" -> {
                                    onBackPressed()
                                }

                                "BackToSection" -> {
                                    // Backs out only when some overlay is up (page browser,
                                    // bookmarks, text-to-speech or font dialog), so the reader
                                    // itself is never closed by this action.
                                    if (isPageBrowserVisible || bookmarksShown || isTTSDialogVisible || isFontAdjusterDialogVisible) {
                                        onBackPressed()
                                    }
                                }

                                "oldContent" -> {
                                    // Opens the old-article popover that openOldContent asks for.
                                    showStandaloneFragment(paramMap)
                                }

                                "custom", "webview" -> {
                                    // Open a website within a web view...
                                    if (NetworkUtils.isNetworkAvailable(this)) {
                                        // The URI must be a String; VALUE is passed as the title,
                                        // which openWebFragment checks against the login-required
                                        // list.
                                        if (paramMap[Action.ActionParam.URI] is String) {
                                            openWebFragment(
                                                paramMap[Action.ActionParam.VALUE] as? String,
                                                paramMap[Action.ActionParam.URI] as String
                                            )
                                        }
                                    } else {
                                        // With no network the error popover is shown with the
                                        // offline link strings instead.
                                        showErrorMessage(
                                            getString(R.string.error_openingLink_titleOffline),
                                            getString(R.string.error_openingLink_offline)
                                        )
                                    }
                                }

                                "DismissSettings" -> {
                                    if (mMenuDrawer != null && mMenuDrawer.isDrawerOpen()) {
                                        // Closes the drawer only when it is open.
                                        mMenuDrawer.closeDrawer()
                                    }
                                }

                                "helper" -> {
                                    showHelperScreens(customView)
                                }

                                "SelectEdition" -> {
                                    // The edition and optional pullout come from
                                    // CUSTOM_ACTION_NAME and PULLOUT; openEditionDelayed ignores a
                                    // null edition.
                                    val toOpen =
                                        paramMap[Action.ActionParam.CUSTOM_ACTION_NAME] as? IBrowsable
                                    val subPage =
                                        paramMap[Action.ActionParam.PULLOUT] as? TemplatePullout

                                    openEditionDelayed(toOpen, subPage)
                                }

                                "browser" -> {
                                    // Hands the link to another app by intent, with an optional
                                    // MIME type.
                                    if (NetworkUtils.isNetworkAvailable(this)) {
                                        val url =
                                            paramMap[Action.ActionParam.URI] as? String
                                        val mimeType =
                                            paramMap[Action.ActionParam.MIME_TYPE] as? String

                                        openExternalUrl(url, mimeType)
                                    } else {
                                        showErrorMessage(
                                            getString(R.string.error_openingLink_titleOffline),
                                            getString(R.string.error_openingLink_offline)
                                        )
                                    }
                                }

                                "pdfFragment" -> {
                                    // Open a pdf document
                                    if (NetworkUtils.isNetworkAvailable(this)) {
                                        // Same URI and title rules as the web view, but the
                                        // content is shown in the PDF viewer.
                                        if (paramMap[Action.ActionParam.URI] is String) {
                                            openPdfFragment(
                                                paramMap[Action.ActionParam.VALUE] as? String,
                                                paramMap[Action.ActionParam.URI] as String
                                            )
                                        }
                                    } else {
                                        showErrorMessage(
                                            getString(R.string.error_openingLink_titleOffline),
                                            getString(R.string.error_openingLink_offline)
                                        )
                                    }
                                }

                                "clickedImage" -> {
                                    // Show image as fragment...
                                    if (paramMap[Action.ActionParam.PAGE] != null) {
                                        // Only an action that carries a PAGE opens the viewer; the
                                        // tag "clickedImage" falls to the media fragment branch of
                                        // showStandaloneFragment.
                                        showStandaloneFragment(paramMap)
                                    }
                                }

                                "MyContent" -> {
                                    openMyContent(customView)
                                }

                                "Settings" -> {
                                    try {
                                        // The shown view is reported before the drawer opens, in
                                        // its own try so a failure stays within this branch.
                                        notifyShownView(customView)
                                        mMenuDrawer.openDrawer()
                                    } catch (e: Throwable) {
                                        ReaderManager.reportError(
                                            ContentException(
                                                ContentException.Reason.EXCEPTION,
                                                javaClass.simpleName,
                                                e
                                            )
                                        )
                                    }
                                }

                                "Editions" -> {
                                    openEditionsBrowser(customView)
                                }
                            }
                        }
                    }
                }

                // CLOSE_VIEW with no params does nothing here and goes straight to the base class.
                Action.ActionName.CLOSE_VIEW -> if (paramMap != null) {
                    if (paramMap.containsKey(Action.ActionParam.CUSTOM_VIEW)) {
                        val customView =
                            paramMap[Action.ActionParam.CUSTOM_VIEW]
                        // Closing the access-expired popover hides the blocker, clears
                        // popoverVisible and removes the fragment without popping the back stack.
                        if (customView is String && !TextUtils.isEmpty(customView) && customView == "accessExpired") {
                            try {
                                setPopoverVisibility(View.GONE)
                                popoverVisible = false

                                if (accessExpiredFragment != null) {
                                    val transaction = supportFragmentManager.beginTransaction()
                                    transaction.remove(accessExpiredFragment as FragmentAccessExpired)
                                    transaction.commit()
                                }
                            } catch (e: Throwable) {
                                ReaderManager.reportError(
                                    ContentException(
                                        ContentException.Reason.EXCEPTION,
                                        javaClass.simpleName,
                                        e
                                    )
                                )
                            }
                        }
                    } else if (action.origin == "MEDIA_VIEW") {
                        // Actions from "MEDIA_VIEW" close the media viewer only when it is the top
                        // back stack entry. The entry name comes from the class name that
                        // showStandaloneFragment uses, and at least two entries are needed.
                        try {
                            if (supportFragmentManager.backStackEntryCount > 1) {
                                val fragmentManager = supportFragmentManager
                                val lastIndex = supportFragmentManager.backStackEntryCount - 1
                                if (fragmentManager.getBackStackEntryAt(lastIndex).name!!
                                        .startsWith("FragmentArticleMedia")
                                ) {
                                    // Returning true here skips super.handleAction, so the base
                                    // class never sees this close.
                                    supportFragmentManager.popBackStack()
                                    return true
                                }
                            }
                        } catch (e: Throwable) {
                            ReaderManager.reportError(
                                ContentException(
                                    ContentException.Reason.EXCEPTION,
                                    javaClass.simpleName,
                                    e
                                )
                            )
                        }
                    }
                }

                Action.ActionName.BLOCK_READER_TOUCH -> {
                    if (paramMap != null && paramMap.containsKey(Action.ActionParam.FLAG)) {
                        val flag =
                            paramMap[Action.ActionParam.FLAG]
                        // Only a Boolean FLAG is used: true shows the touch blocker, false hides
                        // it. showMyContentFragment sends true.
                        if (flag is Boolean) {
                            setPopoverVisibility(if (flag) View.VISIBLE else View.GONE)
                        }
                    }
                }

                Action.ActionName.UPDATE_SETTING -> {
                    // The menu is rebuilt only when FLAG equals the string "debug".
                    if (paramMap != null && paramMap.containsKey(Action.ActionParam.FLAG) && paramMap[Action.ActionParam.FLAG] == "debug") {
                        setupMenu()
                    }
                }

                Action.ActionName.CUSTOM_ACTION -> {
                    if (paramMap != null && paramMap.containsKey(Action.ActionParam.CUSTOM_ACTION_NAME)) {
                        val customActionName =
                            paramMap[Action.ActionParam.CUSTOM_ACTION_NAME] as? String

                        // "deleteAllData" asks for confirmation; OK deletes all data behind the
                        // working popover, then ActionCompletionListener restarts the app. Cancel
                        // just closes the dialog.
                        if (customActionName == "deleteAllData") {
                            val builder: AlertDialog.Builder =
                                AlertDialog.Builder(this@TemplateReaderActivity)
                            builder.setTitle(R.string.dataManagement_deleteAll_title)
                            builder.setMessage(R.string.dataManagement_deleteAll_desc)
                            builder.setCancelable(false)
                            val dialog: Dialog = builder.setPositiveButton(android.R.string.ok) { _, _ ->
                                showWorkingDialog(getString(R.string.dataManagement_deleting))
                                sdkManager?.deleteData(this, ActionCompletionListener(this))
                            }
                                .setNegativeButton(android.R.string.cancel, null)
                                .create()

                            // Show it...
                            dialog.show()
                        } else if (customActionName == "bookmarksDismissed") {
                            // Re-enables the observer that showPdfOrBookmarks disabled when
                            // bookmarks opened.
                            SdkManagerInstance.sdkManager?.readerManager?.actionManager?.enableObserver(
                                if (mReaderFragment is TemplateReader) mReaderFragment as TemplateReader else null
                            )
                        }
                    }
                }

                Action.ActionName.LOGIN_SUCCESS, Action.ActionName.LOGIN_FAILED -> hideWorkingFragment()

                // The working popover goes first so the access-expired popover is the only one
                // left on screen.
                Action.ActionName.ACCESS_CHECK_USER_FAILED -> {
                    hideWorkingFragment()
                    try {
                        val params: HashMap<Action.ActionParam, Any?> =
                            HashMap()
                        params[Action.ActionParam.CUSTOM_VIEW] = "accessExpired"
                        showStandaloneFragment(params)
                    } catch (e: Throwable) {
                        ReaderManager.reportError(
                            ContentException(
                                ContentException.Reason.EXCEPTION,
                                javaClass.simpleName,
                                e
                            )
                        )
                    }
                }

                // The register-account toolbar item is returned to DEFAULT. onStateChanged takes
                // parallel lists, so the action and its state share index 0.
                Action.ActionName.ACCOUNT_DELETED -> {
                    val configAction =
                        PSConfigAction()
                    configAction.name = Action.ActionName.REGISTER_ACCOUNT.configName
                    val state =
                        PSConfigItemState.ITEM_STATE.DEFAULT
                    val actionToSet =
                        Action(configAction)
                    val items: ArrayList<Action> = ArrayList()
                    val states: ArrayList<PSConfigItemState.ITEM_STATE> = ArrayList()
                    items.add(actionToSet)
                    states.add(state)
                    onStateChanged(items, states)
                }

                // The register-account item is set ACTIVE the same way.
                Action.ActionName.ACCOUNT_REGISTERED -> {
                    val configAction =
                        PSConfigAction()
                    configAction.name = Action.ActionName.REGISTER_ACCOUNT.configName
                    val state =
                        PSConfigItemState.ITEM_STATE.ACTIVE
                    val actionToSet =
                        Action(configAction)
                    val items: ArrayList<Action> = ArrayList()
                    val states: ArrayList<PSConfigItemState.ITEM_STATE> = ArrayList()
                    items.add(actionToSet)
                    states.add(state)
                    onStateChanged(items, states)
                }

                Action.ActionName.SHARE_PAGE -> {
                    // Sharing is routed to the bookmark reader while it is shown, otherwise to the
                    // template reader when that is the current reader.
                    if (!bookmarksShown) {
                        (mReaderFragment as? TemplateReader)?.sharePageAction(action)
                    } else {
                        bookmarkReader?.sharePageAction(action)
                    }
                }

                Action.ActionName.RESTART -> ReaderManager.restartApp(this)

                else -> {}
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION, javaClass.simpleName, e
                )
            )
        }

        return super.handleAction(action)
    }

    /**
     * Returns the scaled toolbar height for the page, 0 when the config height is 0, and -1 when
     * the template name is empty, no config or height is found, or an error occurs.
     */
    fun getToolbarHeightForPage(page: TemplatePage?, isTemplate: Boolean): Int {
        try {
            if (!TextUtils.isEmpty(page?.originalTemplateName)) {
                var toolbarConfig: ToolbarConfig? = null

                // isTemplate picks the header lookup by template name; otherwise the footer lookup
                // is used, which also checks the page's section for puzzles.
                if (!isTemplate) {
                    toolbarConfig = getToolbarConfigForPage(page)
                } else {
                    toolbarConfig = getToolbarConfigForTemplate(page?.originalTemplateName)
                }

                if (toolbarConfig != null) {
                    if (toolbarConfig.height != null) {
                        // The scaled value is truncated, unlike the rounding in the nav bar setup.
                        // Example: height 45 at scale 1.5 gives 67 here but 68 via roundToInt.
                        val height =
                            toolbarConfig.height!!.toInt()

                        // If 0 height, add no padding, otherwise use exact value...
                        return if (height == 0) {
                            0
                        } else {
                            (height * (SdkManagerInstance.sdkManager
                                ?.scale ?: 1.0f)).toInt()
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION, javaClass.simpleName, e
                )
            )
        }
        return -1
    }

    /**
     * Does nothing for a null edition. Otherwise it hides the nav bar, closes the page browser and
     * runs openEdition 333 ms later on the header bar's queue, with no page number and no forced
     * reload.
     */
    fun openEditionDelayed(toOpen: IBrowsable?, pullout: TemplatePullout?) {
        try {
            if (toOpen != null) {
                try {
                    // Hiding the nav bar has its own try, so a failure there does not stop the
                    // edition from opening.
                    hideNavBar(true)
                } catch (e: Throwable) {
                    ReaderManager.reportError(
                        ContentException(
                            ContentException.Reason.EXCEPTION,
                            javaClass.simpleName, e
                        )
                    )
                }

                try {
                    if (isPageBrowserVisible) onBackPressed()
                    // The back press that closes the page browser runs before openEdition is
                    // posted, so the browser is already closing when the edition opens.
                    mHeaderNavBar.postDelayed({ openEdition(toOpen, pullout) }, 333L)
                } catch (e: Throwable) {
                    ReaderManager.reportError(
                        ContentException(
                            ContentException.Reason.EXCEPTION,
                            javaClass.simpleName, e
                        )
                    )
                }
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION, javaClass.simpleName, e
                )
            )
        }
    }

    /**
     * Empties both toolbars; the next setup fills them again from config. openEdition and rotation
     * call this before a rebuild.
     */
    fun removeNavBarItems() {
        try {
            mHeaderNavBar?.removeAllItems()
            mFooterNavBar?.removeAllItems()
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION, javaClass.simpleName, e
                )
            )
        }
    }

    override fun onBackPressed() {
        try {

            // Go back if old article opened...
            if (popoverVisible) {
                val oldArticle = oldArticleFragment
                if (oldArticle != null) {
                    val transaction = supportFragmentManager.beginTransaction()
                    transaction.remove(oldArticle)
                    transaction.commit()
                    // The edition id is read before oldArticleFragment is cleared;
                    // forceUpdateEdition then shows the working popover while it reloads.
                    forceUpdateEdition(oldArticle.editionId)
                    oldArticleFragment = null
                } else {
                    // Another popover (working, error, edition updated, access expired) closes.
                    popoverVisible = false
                    setPopoverVisibility(View.GONE)
                    supportFragmentManager.popBackStack()
                }
                return
            }
            try {
                setPopoverVisibility(View.GONE)

                // When bookmarks / page browser is being shown go back without refreshing the controls...
                var shouldRefresh = true
                if (bookmarksShown) {
                    if (skipBackPress) {
                        skipBackPress = false
                        shouldRefresh = false
                    } else if (isPageBrowserVisible) {
                        shouldRefresh = false
                    } else {
                        // Clearing bookmarksShown before refreshControls makes the refresh use the
                        // normal section and article configs instead of the bookmarks ones.
                        bookmarksShown = false
                    }
                } else if (isPageBrowserVisible) {
                    shouldRefresh = false
                }
                if (shouldRefresh) {
                    // The refresh uses the reader's page before super.onBackPressed pops the
                    // fragment; a page that is not a TemplatePage is passed as null.
                    val currentPage = mReaderFragment?.currentPage
                    refreshControls(
                        currentPage as? TemplatePage, null, null
                    )
                }
            } catch (e: Throwable) {
                ReaderManager.reportError(
                    ContentException(
                        ContentException.Reason.EXCEPTION, javaClass.simpleName, e
                    )
                )
            }
            // Reached for every back press not taken by a popover, including the ones that skip
            // the refresh.
            super.onBackPressed()
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION, javaClass.simpleName, e
                )
            )
        }
    }

    /**
     * Does not open the popover itself; it sends an OPEN_CUSTOM_VIEW "oldContent" action through
     * the action manager, and handleAction then opens it with the current page and edition.
     */
    fun openOldContent(isBaseActivity: Boolean) {
        try {
            val action = Action()
            action.name = Action.ActionName.OPEN_CUSTOM_VIEW
            SdkManagerInstance.sdkManager?.readerManager?.actionManager?.addDefaultParams(action)
            action.addParam(Action.ActionParam.CUSTOM_VIEW, "oldContent")
            action.addParam(Action.ActionParam.PAGE_GUID, mReaderFragment?.currentPage?.id)
            action.addParam(Action.ActionParam.EDITION_GUID, getCurrentEdition()?.editionGuid)
            // FLAG is read back as isBaseActivity: true makes the popover's close finish the
            // activity, false makes it press back.
            action.addParam(Action.ActionParam.FLAG, isBaseActivity)
            SdkManagerInstance.sdkManager?.readerManager?.actionManager?.notify(action)
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION, javaClass.simpleName, e
                )
            )
        }
    }

    /**
     * Shows the working popover with the given text or the default please-wait string;
     * hideWorkingFragment removes it.
     */
    fun showWorkingDialog(content: String?) {
        try {
            val params: HashMap<Action.ActionParam, Any?> =
                HashMap()
            params[Action.ActionParam.CUSTOM_VIEW] = "workingDialog"

            // Set custom message...
            params[Action.ActionParam.VALUE] = content ?: getString(R.string.working_pleaseWait)

            showStandaloneFragment(params)
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION, javaClass.simpleName, e
                )
            )
        }
    }

    fun showErrorMessage(title: String?, message: String?) {
        try {
            val params: HashMap<Action.ActionParam, Any?> =
                HashMap()
            // The title travels as VALUE and the message as EXCEPTION; either one falls back to
            // the please-wait string when null.
            params[Action.ActionParam.CUSTOM_VIEW] = "errorMessage"
            params[Action.ActionParam.VALUE] = title ?: getString(R.string.working_pleaseWait)
            params[Action.ActionParam.EXCEPTION] = message ?: getString(R.string.working_pleaseWait)

            showStandaloneFragment(params)
            // Crashlytics is used only when a Firebase app has been set up, since
            // FirebaseCrashlytics.getInstance fails without one.
            if (!FirebaseApp.getApps(applicationContext).isEmpty()) {
                FirebaseCrashlytics.getInstance().log("${javaClass.simpleName}.showErrorMessage: $message")
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION, javaClass.simpleName, e
                )
            )
        }
    }

    /**
     * Open a full screen pop up Fragment
     * @param params The action params, the CUSTOM_VIEW param selects the fragment
     */
    fun showStandaloneFragment(params: HashMap<Action.ActionParam, Any?>) {
        // CUSTOM_VIEW must hold a String naming the popover, or the cast fails and nothing opens.
        // Each popover replaces the popover container and is added to the back stack under its
        // class's simple name.
        try {
            // Dismiss menu...
            if (mMenuDrawer != null && mMenuDrawer.isDrawerOpen()) {
                // An open drawer is closed first so the popover is not partly covered.
                mMenuDrawer.closeDrawer()
            }
            // The edition id comes from EDITION_GUID, or from the id of a TemplateEdition passed
            // as EDITION when that is empty.
            var toOpenId = params[Action.ActionParam.EDITION_GUID] as? String
            if (TextUtils.isEmpty(toOpenId)) {
                toOpenId = (params[Action.ActionParam.EDITION] as? TemplateEdition)?.id
            }
            // Try get a guid, first checking the page otherwise assuming a template page is being passed back...
            var subPageId = params[Action.ActionParam.PAGE_GUID] as? String
            // Without PAGE_GUID the page id comes from PAGE, which may be a PageGroup, whose first
            // page is cast to TemplatePage, or a TemplatePage itself.
            if (TextUtils.isEmpty(subPageId)) {
                val page = params[Action.ActionParam.PAGE]
                subPageId = if (page is PageGroup) {
                    (page.page as TemplatePage).id
                } else {
                    (page as TemplatePage?)?.id
                }
            }

            val args = Bundle()
            val fragment: BaseFragment
            val fragmentTag =
                params[Action.ActionParam.CUSTOM_VIEW] as String
            when (fragmentTag) {
                "oldContent" -> {
                    // The old-article popover does not touch the touch blocker but sets
                    // popoverVisible, so onBackPressed handles its removal.
                    val isBaseActivity = (params[Action.ActionParam.FLAG] as? Boolean) ?: false
                    popoverVisible = true

                    // Pending fragment...
                    val oldArticle = FragmentOldArticle()
                    oldArticle.contentDelegate = contentDelegate
                    oldArticleFragment = oldArticle
                    // On close the fragment is removed and the flag cleared before finishing or
                    // pressing back; with popoverVisible already false that back press goes on to
                    // the base class.
                    oldArticle.delegate = object : FragmentOldArticle.DismissDelegate {
                        override fun onClosePopup() {
                            if (oldArticleFragment != null) {
                                val transaction = supportFragmentManager.beginTransaction()
                                transaction.remove(oldArticleFragment!!)
                                transaction.commit()
                                oldArticleFragment = null
                            }

                            popoverVisible = false

                            if (isBaseActivity) {
                                finish()
                            } else {
                                onBackPressed()
                            }
                        }
                    }
                    // Edition and page ids are added only when non-empty.
                    if (!toOpenId.isNullOrEmpty()) {
                        args.putString("arg_edition_id", toOpenId)
                    }
                    if (!subPageId.isNullOrEmpty()) {
                        args.putString("arg_pageId", subPageId)
                    }

                    // Track this view here not in fragment in case of rotation...
                    notifyShownView(fragmentTag)
                    fragment = oldArticle
                }

                "accessExpired" -> {
                    // Like the working, update and error popovers, this one shows the touch
                    // blocker and sets popoverVisible.
                    setPopoverVisibility(View.VISIBLE)
                    popoverVisible = true

                    // Pending fragment...
                    val expired = FragmentAccessExpired()
                    fragment = expired
                    accessExpiredFragment = expired
                    // "arg_popup" is filled from POPUPS only when VALUE is present as well.
                    if (params.containsKey(Action.ActionParam.VALUE)) {
                        args.putString(
                            "arg_content",
                            params[Action.ActionParam.VALUE] as? String
                        )
                        args.putString(
                            "arg_popup",
                            params[Action.ActionParam.POPUPS] as? String
                        )
                    }
                }

                "workingDialog" -> {
                    // The fragment is kept in workingFragment so hideWorkingFragment can remove
                    // it.
                    setPopoverVisibility(View.VISIBLE)
                    popoverVisible = true

                    // Pending fragment...
                    val working = FragmentWorking()
                    fragment = working
                    workingFragment = working
                    if (params.containsKey(Action.ActionParam.VALUE)) {
                        args.putString(
                            "arg_content",
                            params[Action.ActionParam.VALUE] as? String
                        )
                    }
                }

                "editionUpdate" -> {
                    setPopoverVisibility(View.VISIBLE)
                    popoverVisible = true

                    // Pending fragment...
                    val editionUpdatedFragment =
                        FragmentEditionUpdated()
                    if (!toOpenId.isNullOrEmpty()) {
                        args.putString(
                            "arg_edition_id",
                            toOpenId
                        )
                    }
                    // On dismiss the back press runs first and then the edition whose id the
                    // fragment passes back is force-updated.
                    editionUpdatedFragment.delegate = object : FragmentEditionUpdated.DismissDelegate {
                        override fun onDismissed(originalCaller: Any?) {
                            onBackPressed()
                            forceUpdateEdition(originalCaller as String?)
                        }
                    }

                    var hasMajorUpdate = false
                    // FLAG, when present, must be a Boolean; it selects the major-updates text.
                    if (params.containsKey(Action.ActionParam.FLAG)) {
                        hasMajorUpdate = params[Action.ActionParam.FLAG] as Boolean
                    }
                    editionUpdatedFragment.showMajorUpdatesText = hasMajorUpdate
                    fragment = editionUpdatedFragment
                }

                "errorMessage" -> {
                    setPopoverVisibility(View.VISIBLE)
                    popoverVisible = true

                    // Pending fragment...
                    val errorFragment =
                        FragmentErrorMessage()
                    fragment = errorFragment
                    // Dismissing the error popover goes through onBackPressed, which sees
                    // popoverVisible still set.
                    errorFragment.delegate = object : FragmentErrorMessage.DismissDelegate {
                        override fun onDismissed(originalCaller: Any?) {
                            onBackPressed()
                        }
                    }
                    // Stored in workingFragment so that hideWorkingFragment removes the error
                    // popover too.
                    workingFragment = errorFragment
                    if (params.containsKey(Action.ActionParam.VALUE)) {
                        args.putString(
                            "arg_content",
                            params[Action.ActionParam.VALUE] as? String
                        )
                    }
                    if (params.containsKey(Action.ActionParam.EXCEPTION)) {
                        args.putString(
                            "arg_error",
                            params[Action.ActionParam.EXCEPTION] as? String
                        )
                    }
                }

                "webview" -> {
                    // URI must be a String here; the view is reported from the activity rather
                    // than the fragment.
                    fragment = WebViewFragment()
                    args.putString(
                        "url",
                        params[Action.ActionParam.URI] as String
                    )

                    // Track this view here not in fragment in case of rotation...
                    notifyShownView(fragmentTag)
                }

                else -> {
                    // Every other tag, including "clickedImage", opens the media viewer and needs
                    // PAGE_GUID as a String and VALUE as an Int. skipBackPress makes the next back
                    // press in bookmarks mode close only this viewer.
                    skipBackPress = true
                    fragment = FragmentArticleMedia()

                    // Pass the page guid...
                    args.putString(
                        "currentpageid",
                        params[Action.ActionParam.PAGE_GUID] as String
                    )
                    args.putInt(
                        "currentpageindex",
                        params[Action.ActionParam.VALUE] as Int
                    )
                }
            }
            fragment.arguments = args
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(
                R.id.popoverContainer,
                fragment, null
            )
            // The class's simple name as the back stack name is what the MEDIA_VIEW close in
            // handleAction matches with startsWith.
            transaction.addToBackStack(fragment.javaClass.simpleName)
            transaction.commit()
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION, javaClass.simpleName, e
                )
            )
        }
    }

    /**
     * Builds an editions browser with most chrome turned off and with manual loading, so the pages
     * come from the runnable set below rather than the browser's own load.
     */
    fun openEditionsBrowser(customViewName: String?) {
        try {
            val args = Bundle()
            args.putBoolean("arg_manual_load", true)

            val editionsBrowser = createEditionsBrowser()
            editionsBrowser.setShowDividers(false)
            editionsBrowser.setShowTopTitle(false)
            editionsBrowser.setShowClose(resources.getBoolean(R.bool.browser_editions_showClose))
            editionsBrowser.setShowTabStrip(false)
            editionsBrowser.setEnableSkipBtns(false)
            editionsBrowser.setApplyTopMargin(false)
            editionsBrowser.setApplyItemDecoration(false)
            editionsBrowser.setPageCollection(mCurrentEdition)

            // Style the browse screen...
            val style = SdkManagerInstance.sdkManager?.configModel?.appStyle?.readerSettings?.editionsBrowser
            // The same style object goes to the browser and, when the carousel is a
            // TemplateCarouselView, to that carousel, whose headline resizing is turned off.
            editionsBrowser.styleSettings = style
            (editionsBrowser.mImageCarouselView as? TemplateCarouselView)?.setStyle(style)
            (editionsBrowser.mImageCarouselView as? TemplateCarouselView)?.setApplyHeadlineResize(false)

            // The callback runs when getEditionsForBrowser delivers editions, from the download
            // callback when online or at once when offline.
            editionsBrowser.setupCallback = getEditionsForBrowser(EditionsBrowserCallback { pages ->
                try {
                    editionsBrowser.setPages(pages)

                    // Start at the edition of the current page...
                    val templatePage = mReaderFragment?.currentPage as? TemplatePage
                    // The browser starts at the edition of the page being read; no match gives
                    // index 0. Example: pages A, B, C with the current page in B give start page
                    // 1.
                    var startIndex = editionsBrowser.pages.indexOfFirst { browsable ->
                        browsable.id == templatePage?.editionGuid
                    }
                    if (startIndex < 0) {
                        startIndex = 0
                    }
                    val edition = editionsBrowser.pages[startIndex] as? PublishedEdition
                    editionsBrowser.mStartPage = startIndex

                    // When that edition has a pullout named like the current page's section, the
                    // browser starts on that pullout.
                    val pullout = edition?.pullouts?.firstOrNull { item ->
                        item?.name == templatePage?.section
                    }
                    if (pullout != null) {
                        editionsBrowser.pulloutSection = pullout.name
                    }
                    // loadContent is called only after the pages, start page and pullout are set,
                    // because it uses them.
                    editionsBrowser.loadContent()
                } catch (e: Throwable) {
                    ReaderManager.reportError(
                        ContentException(
                            ContentException.Reason.EXCEPTION, javaClass.simpleName, e
                        )
                    )
                }
            })
            editionsBrowser.arguments = args

            // Reporting and showing run on the UI thread because the fragment transaction must
            // happen there.
            runOnUiThread {
                notifyShownView(customViewName)
                showMyContentFragment(editionsBrowser)
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION, javaClass.simpleName, e
                )
            )
        }
    }

    /**
     * Opens the my-content browser over the page browser container, styled from the config's
     * myContentStyle, with tabs and most chrome turned off.
     */
    open fun openMyContent(customViewName: String?) {
        try {
            val contentBrowser = createMyContentBrowser()
            contentBrowser.setPageCollection(mCurrentEdition)
            contentBrowser.setShowDividers(false)
            contentBrowser.setShowClose(resources.getBoolean(R.bool.browser_bookmarks_showClose))
            contentBrowser.setShowTopTitle(false)
            contentBrowser.setEnableSkipBtns(false)
            contentBrowser.setApplyTopMargin(false)
            contentBrowser.setApplyItemDecoration(false)
            contentBrowser.setShowTabStrip(false)

            // Style the browse screen...
            contentBrowser.applyStyleSettings(SdkManagerInstance.sdkManager?.configModel?.appStyle?.readerSettings?.myContentStyle)

            // Track this view here not in fragment in case of rotation...
            notifyShownView(customViewName)

            showMyContentFragment(contentBrowser)
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION, javaClass.simpleName, e
                )
            )
        }
    }

    fun showMyContentFragment(fragment: Fragment) {
        try {
            val fm = supportFragmentManager
            // Any fragment already in the page browser container is removed and the removal is run
            // at once with executePendingTransactions, so the new fragment does not replace it
            // mid-transaction.
            val prevFrag: Fragment? = fm.findFragmentById(R.id.pageBrowser_container)

            // Remove any previous fragment...
            var transaction = fm.beginTransaction()
            if (prevFrag != null) {
                transaction.remove(prevFrag)
                transaction.commit()
                fm.executePendingTransactions()
            }

            // Fade in new fragment...
            transaction = fm.beginTransaction()
            // Fade animations run for both the add and the back-stack pop.
            transaction.setCustomAnimations(
                android.R.anim.fade_in,
                android.R.anim.fade_out,
                android.R.anim.fade_in,
                android.R.anim.fade_out
            )
            // Added as the page browser, so a back press closes it (isPageBrowserVisible).
            transaction.replace(R.id.pageBrowser_container, fragment, PSReader.PAGE_BROWSER_TAG)
            transaction.addToBackStack(PSReader.PAGE_BROWSER_TAG)
            transaction.commit()

            // Block reader touch events...
            val action =
                Action(Action.ActionName.BLOCK_READER_TOUCH, PopupContainerActivity.TAG)
            // The touch block is requested by action rather than set directly, so handleAction
            // shows the blocker and the base class and other observers also see it.
            action.addParam(Action.ActionParam.FLAG, true)
            action.addParam(Action.ActionParam.EDITION_GUID, contentDelegate?.getEdition()?.id)
            SdkManagerInstance.sdkManager?.readerManager
                ?.actionManager
                ?.notify(action)
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION, javaClass.simpleName, e
                )
            )
        }
    }

    /**
     * Does nothing unless the config lists at least one helper screen; the drawer is closed before
     * the screens open.
     */
    fun showHelperScreens(customViewName: String?) {
        try {
            val helperScreens = SdkManagerInstance.sdkManager?.configModel?.app?.helperScreens
            if (helperScreens != null && helperScreens.isNotEmpty()) {
                // Dismiss menu...
                if (mMenuDrawer != null && mMenuDrawer.isDrawerOpen()) {
                    mMenuDrawer.closeDrawer()
                }

                // Track this view here not in fragment in case of rotation...
                notifyShownView(customViewName)
                val transaction =
                    supportFragmentManager.beginTransaction()
                transaction.replace(
                    R.id.popoverContainer,
                    FragmentHelperScreens(), null
                )
                // The back stack name lets a back press close the helper screens.
                transaction.addToBackStack("FragmentHelperScreens")
                transaction.commit()
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION, javaClass.simpleName, e
                )
            )
        }
    }

    /**
     * Sends SHOWN_VIEW with the default params, the current edition's id and the view name; a null
     * name is still sent.
     */
    fun notifyShownView(fragmentTag: String?) {
        try {
            val shownAction =
                Action(Action.ActionName.SHOWN_VIEW, PopupContainerActivity.TAG)
            SdkManagerInstance.sdkManager?.readerManager
                ?.actionManager
                ?.addDefaultParams(shownAction)
            shownAction.addParam(
                Action.ActionParam.EDITION_GUID,
                contentDelegate?.getEdition()?.id
            )
            shownAction.addParam(Action.ActionParam.CUSTOM_VIEW, fragmentTag)
            SdkManagerInstance.sdkManager?.readerManager
                ?.actionManager
                ?.notify(shownAction)
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION, javaClass.simpleName, e
                )
            )
        }
    }

    fun openWebFragment(title: String?, url: String?) {
        try {
            // Check for user login to view item...
            val itemsRequiringLogin = resources.getStringArray(R.array.itemsRequiringLogin)

            // The title is matched against the login-required list without regard to case; a null
            // title matches nothing.
            var requiresLogin = false
            if (itemsRequiringLogin.isNotEmpty()) for (str in itemsRequiringLogin) {
                if (str.equals(title, ignoreCase = true)) {
                    requiresLogin = true
                    break
                }
            }

            val loggedIn =
                SdkManagerInstance.sdkManager?.readerManager?.securityManager?.isLoggedIn == true
            val hasSubscription =
                SdkManagerInstance.sdkManager?.readerManager?.securityManager?.hasSubscription() == true
            val isRegistered =
                SdkManagerInstance.sdkManager?.readerManager?.securityManager?.isRegistered == true

            // One hard-coded title sends unregistered users to account registration instead of
            // opening the page, and the login check is skipped for them.
            if (title == "Times+" && !isRegistered) { // Redirect to sign up screen if action is to sign up...
                val actionRegister =
                    Action(Action.ActionName.REGISTER_ACCOUNT, javaClass.simpleName)
                SdkManagerInstance.sdkManager?.readerManager
                    ?.actionManager
                    ?.notify(actionRegister)
            } else {
                // Login is needed only for listed titles, and either being logged in or having a
                // subscription is enough.
                if (requiresLogin && !loggedIn && !hasSubscription) {
                    val dialogTitle = getString(R.string.error_actionRequires_titleLogin)
                    var dialogDescription =
                        getString(R.string.error_actionRequires_login)
                    // The "{ITEM}" placeholder in the message is replaced with the title, or "this
                    // option" when the title is null.
                    dialogDescription = dialogDescription.replace("{ITEM}", title ?: "this option")
                    showErrorMessage(dialogTitle, dialogDescription)
                } else {
                    val args = Bundle()
                    args.putString("url", url)
                    args.putBoolean("add_back_btn", true)
                    args.putBoolean("arg_doubletap", false)
                    // Unlike the PDF viewer, the web view is opened with cookies enabled.
                    args.putBoolean("arg_enableCookies", true)
                    val fragmentName = WebViewFragment::class.qualifiedName
                    if (fragmentName != null) {
                        // The fragment is opened through loadFragmentHolder by class name, with an
                        // empty title.
                        loadFragmentHolder(
                            this, fragmentName, "", args
                        )
                        if (!FirebaseApp.getApps(applicationContext).isEmpty()) {
                            FirebaseCrashlytics.getInstance()
                                .log("${javaClass.simpleName}.openUrl: $url, in $fragmentName")
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION, javaClass.simpleName, e
                )
            )
        }
    }

    /**
     * Same login gate as openWebFragment, without the registration redirect, opening the PDF
     * viewer instead.
     */
    fun openPdfFragment(title: String?, url: String?) {
        try {
            // Check for user login to view item...
            val itemsRequiringLogin = resources.getStringArray(R.array.itemsRequiringLogin)
            var requiresLogin = false
            if (itemsRequiringLogin.isNotEmpty()) for (str in itemsRequiringLogin) {
                if (str.equals(title, ignoreCase = true)) {
                    requiresLogin = true
                    break
                }
            }

            val loggedIn =
                SdkManagerInstance.sdkManager?.readerManager?.securityManager?.isLoggedIn == true
            val hasSubscription =
                SdkManagerInstance.sdkManager?.readerManager?.securityManager?.hasSubscription() == true

            if (requiresLogin && !loggedIn && !hasSubscription) {
                val dialogTitle = getString(R.string.error_actionRequires_titleLogin)
                var dialogDescription =
                    getString(R.string.error_actionRequires_login)
                dialogDescription = dialogDescription.replace("{ITEM}", title ?: "this option")
                showErrorMessage(dialogTitle, dialogDescription)
            } else {
                val args = Bundle()
                args.putString("url", url)
                args.putBoolean("add_back_btn", true)
                args.putBoolean("arg_doubletap", false)
                val fragmentName = PdfFragment::class.qualifiedName
                if (fragmentName != null) {
                    loadFragmentHolder(
                        this, fragmentName, "", args
                    )
                    if (!FirebaseApp.getApps(applicationContext).isEmpty()) {
                        FirebaseCrashlytics.getInstance()
                            .log("${javaClass.simpleName}.openUrl: $url, in $fragmentName")
                    }
                }
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION, javaClass.simpleName, e
                )
            )
        }
    }

    /**
     * The header uses the template-name lookup and the footer the page lookup; both read the
     * reader's current page, which is null when no reader is set.
     */
    final override fun getConfigNavBar(isHeader: Boolean): IConfigNavigationBar? {
        if (isHeader) {
            val currentPage = mReaderFragment?.currentPage
            return getToolbarConfigForTemplate((currentPage as? TemplatePage)?.originalTemplateName)
        }
        val currentPage = mReaderFragment?.currentPage
        return getToolbarConfigForPage(currentPage as? TemplatePage)
    }

    /**
     * While bookmarks are shown, the bookmark reader's selected page wins; with no selection
     * there, the base class's page is used.
     */
    final override fun getCurrentPage(): BaseReaderPage? {
        if (bookmarksShown) {
            val page = bookmarkReader?.currentPage
            if (page != null) {
                return page
            }
        }
        return super.getCurrentPage()
    }

    /**
     * Footer config by template name; in bookmarks mode the bookmarks config is returned for every
     * page.
     */
    fun getToolbarConfigForPage(page: TemplatePage?): ToolbarConfig? {
        return if (!bookmarksShown) {
            when (page?.originalTemplateName) {
                "templateArticle", "page_pdf", "templateMultiArticles" -> {
                    // A section named "puzzles", ignoring case, uses puzzlesConfig and falls back
                    // to articleConfig. Example: a "templateArticle" page in section "Puzzles"
                    // with no puzzles config gets the article footer.
                    if (!page?.section.equals("puzzles", ignoreCase = true)) {
                        sdkManager?.configModel?.footerToolbar?.articleConfig
                    } else {
                        sdkManager?.configModel?.footerToolbar?.puzzlesConfig
                            ?: sdkManager?.configModel?.footerToolbar?.articleConfig
                    }
                }

                "advert", "advert_html", "advert_pdf", "jpeg", "pdf" -> {
                    sdkManager?.configModel?.footerToolbar?.advertConfig
                }

                "templateSection" -> {
                    sdkManager?.configModel?.footerToolbar?.sectionConfig
                }

                "replica_pdf_page" -> {
                    sdkManager?.configModel?.footerToolbar?.replicaConfig
                }

                else -> sdkManager?.configModel?.footerToolbar?.sectionConfig
            }
        } else {
            sdkManager?.configModel?.footerToolbar?.bookmarksConfig
        }
    }

    fun getToolbarConfigForTemplate(templateName: String?): ToolbarConfig? {
        // Header config by template name; unlike the footer lookup, an unknown name gives null
        // instead of the section config.
        return if (!bookmarksShown) {
            when (templateName) {
                "templateArticle", "page_pdf", "templateMultiArticles" -> {
                    sdkManager?.configModel?.headerToolbar?.articleConfig
                }

                "templateSection" -> {
                    sdkManager?.configModel?.headerToolbar?.sectionConfig
                }

                "advert", "advert_html", "advert_pdf", "jpeg", "pdf" -> {
                    sdkManager?.configModel?.headerToolbar?.advertConfig
                }

                "replica_pdf_page" -> {
                    sdkManager?.configModel?.headerToolbar?.replicaConfig
                }

                else -> null
            }
        } else {
            sdkManager?.configModel?.headerToolbar?.bookmarksConfig
        }
    }

    final override fun getConfigMenu(): IConfigMenu? {
        // The settings are passed to updateMenuSettings before they are returned; when they are
        // null the base class's menu is used.
        var menuItems: Settings? = null
        if (sdkManager != null) {
            menuItems = configModel?.settings
            sdkManager?.updateMenuSettings(menuItems)
        }
        if (menuItems != null) {
            return menuItems
        }
        return super.getConfigMenu()
    }

    final override fun getMenuDrawerHelper(
        configMenu: IConfigMenu?,
        activeStates: Map<PSConfigItemState.ITEM_STATE, List<Action>>
    ): PSMenuHelper {
        // Menu drawers use the template menu helper with the given config and active states.
        return TemplatesMenuHelper(configMenu, activeStates)
    }

    final override fun getConfigFooterNavBar(): IConfigNavigationBar? {
        // The base footer config is used only when the lookup throws; a null result from the
        // lookup is returned as is.
        try {
            return getConfigNavBar(false)
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION, javaClass.simpleName, e
                )
            )
        }
        return super.getConfigFooterNavBar()
    }

    final override fun getConfigHeaderNavBar(): IConfigNavigationBar? {
        // Same fallback rule for the header.
        try {
            return getConfigNavBar(true)
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION, javaClass.simpleName, e
                )
            )
        }
        return super.getConfigHeaderNavBar()
    }

    final override fun isNavBarUpdateNeeded(
        config: IConfigNavigationBar?,
        itemsStates: ArrayList<Action>?,
        itemStates: ArrayList<PSConfigItemState?>?,
        isHeader: Boolean
    ): Boolean {
        // The base class's answer is taken first, and it is returned alone if anything below
        // throws.
        val needsUpdate = super.isNavBarUpdateNeeded(config, itemsStates, itemStates, isHeader)

        try {
            var heightChanged = false

            if (config is ToolbarConfig) {
                // Check the height..
                if (config.height != null) {
                    val scale =
                        SdkManagerInstance.sdkManager?.scale ?: 1.0f
                    // The configured height is scaled and rounded as in the nav bar setup, so a
                    // height that would resize the bar counts as a change. Example: height 50 at
                    // scale 2.0 against a 90 px bar gives 100, which differs, so an update is
                    // needed.
                    val height =
                        ((config.height ?: 0) * scale).roundToInt()
                    heightChanged =
                        if (isHeader) mHeaderNavBar.height != height else mFooterNavBar.height != height
                }

                // Determine if we should show the little back button in the top toolbar...
                if (isHeader) {
                    val showBackbtn =
                        if (resources.getBoolean(R.bool.showBackButtonFromSectionsOnly)) {
                            // When the showBackButtonFromSectionsOnly flag is off, or the reader
                            // is not a TemplateReader, the back button is never shown in the
                            // toolbar.
                            val readerFragment = mReaderFragment as? TemplateReader
                            if (readerFragment != null) {
                                val previousPage = readerFragment.mPreviousPage
                                // The three lists are checked in separate calls before combining
                                // them, so every item's state is updated even after an earlier
                                // list matched.
                                val hasLeftItems = hasSectionArticleItems(config.leftItems, previousPage)
                                val hasCentreItems = hasSectionArticleItems(config.centreItems, previousPage)
                                val hasRightItems = hasSectionArticleItems(config.rightItems, previousPage)
                                hasLeftItems || hasCentreItems || hasRightItems
                            } else {
                                false
                            }
                        } else {
                            false
                        }
                    // A change in whether the back button shows is treated like a height change so
                    // the header is rebuilt.
                    if (mBackBtnInToolbar != showBackbtn) {
                        mBackBtnInToolbar = showBackbtn
                        heightChanged = true
                    }
                }
            }
            return heightChanged || needsUpdate
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION, javaClass.simpleName, e
                )
            )
        }
        return needsUpdate
    }

    /** The reader fragment an edition opens in when the options name none. */
    open val readerFragmentClass: Class<*>
        get() = TemplateReader::class.java

    /** The edition read now (the bookmarked reader gives the edition of the page shown). */
    open fun getCurrentEdition(): PageCollection? {
        return mCurrentEdition
    }

    /** The edition, page number and page (or article) id the intent asks for; loadContent reads them. */
    var mRequestedEditionGuid: String? = null
    var mRequestedPnum: Int = -1
    var mRequestedArticleGuid: String? = null
    var mEditionsBrowsingCountDownTimer: CountDownTimer? = null

    /** The font size and text-to-speech panels, when shown over the reader. */
    var mFontAdjuster: View? = null
    var mTextToSpeechView: View? = null
    val isTTSDialogVisible: Boolean
        get() = mTextToSpeechView?.visibility == View.VISIBLE
    val isFontAdjusterDialogVisible: Boolean
        get() = mFontAdjuster?.visibility == View.VISIBLE

    fun hideFontAdjusterView() {
        mFontAdjuster?.visibility = View.GONE
    }

    fun hideTTSView() {
        mTextToSpeechView?.visibility = View.GONE
    }

    override fun setupArguments() {
        super.setupArguments()
        mRequestedEditionGuid = intent.getStringExtra(PSReader.ARG_EDITION_GUID)
        val options = intent.getSerializableExtra(PSReader.ARG_CONTENT_OPTIONS) as? ContentOptions
        mInitialContentOptions = options ?: ContentOptions()
        mRequestedPnum = if ((options?.pageNum ?: 0) > 0) options!!.pageNum else -1
        mRequestedArticleGuid = options?.pageId
    }

    open fun showNavBar() {
        if (mHeaderNavBar != null && getConfigHeaderNavBar() != null) {
            mHeaderNavBar.visibility = View.VISIBLE
        }
        showFooterNavBar()
    }

    open fun hideNavBar(animate: Boolean) {
        mHeaderNavBar?.hideToolbar(animate)
    }

    open fun showFooterNavBar() {
        if (mFooterNavBar != null && getConfigFooterNavBar() != null) {
            mFooterNavBar.visibility = View.VISIBLE
        }
    }

    open fun hideFooterNavBar(animate: Boolean) {
        mFooterNavBar?.hideToolbar(animate)
    }

    /** The bars are built again from the config for the page shown (a swipe to another template swaps them). */
    open fun refreshControls(page: TemplatePage?, headerStates: Any?, footerStates: Any?) {
        setupHeaderNavBar(getConfigHeaderNavBar(), mBackBtnInToolbar, false)
        setupFooterNavBar(getConfigFooterNavBar(), true, false)
    }

    /**
     * A page change builds the bars again even when their config stays, since their section and
     * date follow the page; the header's check first sets whether it shows the back button.
     */
    override fun refreshNavBars() {
        isNavBarUpdateNeeded(getConfigHeaderNavBar(), null, null, true)
        refreshControls(mReaderFragment?.currentPage as? TemplatePage, null, null)
    }

    /** Puts the items of the actions' kinds into the states at the same positions in both bars. */
    open fun onStateChanged(actions: List<Action>, states: List<PSConfigItemState.ITEM_STATE>) {
        val configs = listOf(getConfigHeaderNavBar(), getConfigFooterNavBar()).filterIsInstance<ToolbarConfig>()
        for (i in actions.indices) {
            val state = states.getOrNull(i) ?: continue
            configs.flatMap { (it.leftItems ?: listOf()) + (it.centreItems ?: listOf()) + (it.rightItems ?: listOf()) }
                .filter { item -> item?.states?.values?.any { it.action?.name == actions[i].name?.configName } == true }
                .forEach { it?.setCurrentState(state) }
        }
        refreshControls(mReaderFragment?.currentPage as? TemplatePage, null, null)
    }

    open fun handleSingleAction(action: Action?, newState: PSConfigItemState.ITEM_STATE?) {
        if (action != null && newState != null) onStateChanged(listOf(action), listOf(newState))
    }

    /** Opens the fragment class in a FragmentHolderActivity with the title and arguments. */
    fun loadFragmentHolder(activity: Activity, className: String, title: String, args: Bundle?) {
        val intent = Intent(activity, FragmentHolderActivity::class.java)
            .putExtra(FragmentHolderActivity.EXTRA_FRAGMENT_CLASS, className)
            .putExtra(FragmentHolderActivity.EXTRA_FRAGMENT_TITLE, title)
        if (args != null) intent.putExtras(args)
        activity.startActivity(intent)
    }

    /** Always returns false, so the base class is told no config was saved. */
    final override fun savePSConfig(): Boolean {
        return false
    }

    companion object {
        fun readerFragmentOf(activity: TemplateReaderActivity): IReader? = activity.mReaderFragment

        fun footerNavBarOf(activity: TemplateReaderActivity): PSNavigationBarView? = activity.mFooterNavBar

        fun headerNavBarOf(activity: TemplateReaderActivity): PSNavigationBarView? = activity.mHeaderNavBar

        fun popupTag(): String = PopupContainerActivity.TAG

        fun restartApplication(context: TemplateReaderActivity, activity: TemplateReaderActivity) {
            activity.restartApplication(context)
        }

        /** Loads the editions for the browser and hands them to the callback. */
        fun loadEditionsForBrowser(activity: TemplateReaderActivity, callback: EditionsBrowserCallback) {
            activity.loadEditionsForBrowser(callback)
        }
    }
}
