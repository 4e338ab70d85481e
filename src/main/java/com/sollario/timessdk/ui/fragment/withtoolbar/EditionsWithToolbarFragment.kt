/*
 * Hosts a template reader inside a toolbar reader fragment and adds edition behaviour on top: a
 * toolbar chosen for each page template, a bookmark reader, the editions and "my content"
 * browsers, and popover fragments. Actions arrive in handleAction, which sends each one to a
 * helper here and then always passes it on to the superclass. The flags bookmarkMode,
 * standaloneShown, articleMediaShown and isPageBrowserVisible are written by the show methods and
 * read by onBackPressed, so what back does depends on which overlay set them last. Section and
 * page targets are queued before a reader exists, handed to it in setReader and then cleared.
 */
package com.sollario.timessdk.ui.fragment.withtoolbar

import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.sollario.configlib.model.ConfigModel
import com.sollario.configlib.model.Settings
import com.sollario.configlib.model.ToolbarConfig
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.content.ContentOptions
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.content.PSContentManager
import com.sollario.reader_sdk.component.listener.IBrowsable
import com.sollario.reader_sdk.component.listener.ReaderLoadListener
import com.sollario.reader_sdk.component.`object`.config.IConfigMenu
import com.sollario.reader_sdk.component.`object`.config.IConfigNavigationBar
import com.sollario.reader_sdk.component.`object`.config.PSConfigAction
import com.sollario.reader_sdk.component.`object`.config.PSConfigItemState
import com.sollario.reader_sdk.component.`object`.content.BaseContent
import com.sollario.reader_sdk.component.`object`.content.BaseReaderPage
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.PageCollection
import com.sollario.reader_sdk.component.`object`.content.PageGroup
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.reader_sdk.component.`object`.content.template.TemplateEdition
import com.sollario.reader_sdk.component.`object`.content.template.TemplatePage
import com.sollario.reader_sdk.component.`object`.content.template.TemplatePullout
import com.sollario.reader_sdk.component.`object`.content.template.TemplateSection
import com.sollario.reader_sdk.component.`object`.misc.ActionStateHolder
import com.sollario.reader_sdk.component.preferences.ReaderPreferences
import com.sollario.reader_sdk.component.threading.PSThreadManager
import com.sollario.reader_sdk.fragment.BaseFragment
import com.sollario.reader_sdk.fragment.WebViewFragment
import com.sollario.reader_sdk.fragment.reader.IReader
import com.sollario.reader_sdk.fragment.simple.PdfFragment
import com.sollario.reader_sdk.fragment.withtoolbar.PSReaderWithToolbarFragment
import com.sollario.reader_sdk.fragment.withtoolbar.ReaderWithToolbarFragment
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
import com.sollario.timessdk.ui.widget.carousel.TemplateCarouselView
import com.sollario.timessdk.util.IContentDelegate
import app.dialogs.RetryDialogListener
import android.content.Context
import com.sollario.reader_sdk.util.PSUtils
import com.sollario.utilities.ColourUtils
import com.sollario.utilities.NetworkUtils
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R
import kotlin.math.roundToInt

/**
 * Most overrides are final, so the setup order inherited from the superclass stays fixed.
 * Subclasses can still replace the two browsers through newEditionsBrowser and newContentBrowser,
 * and can replace setupFooter, handleAction, openBrowsable and loadEditionsForBrowser. Nearly
 * every method catches Throwable and reports it to ReaderManager.reportError instead of
 * rethrowing, so a failure usually leaves the UI as it was rather than crashing the host.
 */
@Deprecated("This class uses the old navigation bar")
open class EditionsWithToolbarFragment : PSReaderWithToolbarFragment() {
    /**
     * Stored by the oldContent branch of showStandaloneFragment. While standaloneShown is true,
     * onBackPressed removes this fragment, reloads the edition through forceUpdateEdition with the
     * fragment's pendingPageId, and then nulls the field.
     */
    var oldArticleFragment: FragmentOldArticle? = null
    /**
     * Holds whichever popover closeFragment removes. Both the working dialog and the error message
     * assign it, so a later call to showErrorMessage replaces the reference to an earlier working
     * dialog.
     */
    var workingFragment: FragmentWorking? = null
    /**
     * Removed only when a CLOSE_VIEW action names the "accessExpired" view. closeFragment does not
     * touch it.
     */
    var accessExpiredFragment: FragmentAccessExpired? = null
    /**
     * Created by openBookmark. While bookmarkMode is true, bookmark scrolling, sharing and
     * getCurrentPage are all routed through it.
     */
    var bookmarkReader: BookmarkReader? = null
    /**
     * While this is true, both toolbar resolvers ignore the page template and return the bookmark
     * configs. Back handling also leaves bookmark mode only when no media popover and no page
     * browser is open.
     */
    var bookmarkMode = false
    /**
     * Both this field and configModel are assigned at the start of setupViews, before
     * super.setupViews. Any override here that reads them during the superclass setup, such as
     * getConfigMenu, therefore finds them set.
     */
    var sdkManager: SdkManager? = null
    var configModel: ConfigModel? = null
    /**
     * Built in setupComponents and handed to the header and footer nav bars, the TemplateReader,
     * the bookmark reader and the old-article popover. Through it they can dismiss via back, read
     * mCurrentEdition or the current page, and open bookmarks.
     */
    var browserDelegate: EditionBrowserDelegate? = null
    var placeholderBitmap: Bitmap? = null
    var placeholderImageBase64: String? = null
    var videoPlaceholderBitmap: Bitmap? = null
    var videoPlaceholderImageBase64: String? = null

    /**
     * Looked up from the layout in setupViews. The touch blocker doubles as a back button: any
     * click on it calls onBackPressed.
     */
    var readerContainer: View? = null
    var popoverContainer: View? = null
    var touchBlocker: View? = null

    /**
     * Queued targets for a reader that is not attached yet. A value of -1 for the page number
     * means no jump. setReader copies all three into a TemplateReader and resets them.
     * openBrowsable also reads pendingSectionId and pendingPageId when it chooses a target.
     */
    var pendingSectionId: String? = null
    var pendingPageId: String? = null
    var pendingPageJumpNum = -1

    /**
     * Set to true by the editionUpdate, oldContent, accessExpired, errorMessage and workingDialog
     * popovers. It is cleared by closeFragment and by CLOSE_VIEW for accessExpired. While it is
     * true, onBackPressed only dismisses an old-article popover.
     */
    var standaloneShown = false
    /**
     * Set when the media popover opens, which is the fallback branch of showStandaloneFragment. In
     * bookmark mode the next back press clears this flag and keeps bookmark mode.
     */
    var articleMediaShown = false
    /**
     * Read from a boolean resource in onCreate and passed to the editions browser in
     * showEditionsBrowser.
     */
    var showClose = true

    final override fun setupViews(view: View?) {
        // A reader with toolbar shown on its own brings the template SDK up; its bars and menu are
        // built again once the app's config is in.
        val manager = SdkManagerInstance.sdkManager
            ?: SdkManager(ReaderManagerInstance.getInstance()).also { SdkManagerInstance.sdkManager = it }
        sdkManager = manager
        configModel = manager.configModel
        if (configModel == null) {
            manager.loadConfig { model ->
                mUiHandler.post {
                    configModel = model
                    if (model != null && isAdded) {
                        setupHeader()
                        setupFooter()
                        setupMenu()
                    }
                }
            }
        }

        super.setupViews(view)

        try {
            readerContainer = view?.findViewById(R.id.reader_container)
            popoverContainer = view?.findViewById(R.id.popoverContainer)

            touchBlocker = view?.findViewById(R.id.reader_touchBlocker)
            // onBackPressed also hides the blocker. A tap that reaches the blocker therefore
            // closes the top overlay and removes the blocker in the same step.
            touchBlocker?.setOnClickListener { onBackPressed() }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    this::class.java.simpleName,
                    e
                )
            )
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The resource is read before super.onCreate, so the value is ready before any setup that
        // the superclass triggers.
        showClose = resources.getBoolean(R.bool.browser_editions_showClose)
        super.onCreate(savedInstanceState)
    }

    final override fun setupComponents() {
        super.setupComponents()

        try {
            // All four callbacks read live fragment state at call time: mCurrentEdition,
            // mReaderFragment and the flags. They never capture a snapshot when the delegate is
            // created.
            browserDelegate = object : EditionBrowserDelegate,
                IContentDelegate by FragmentContentDelegate(this@EditionsWithToolbarFragment) {
                override fun dismiss() {
                    this@EditionsWithToolbarFragment.onBackPressed()
                }

                override fun getCurrentPageCollection(): PageCollection? {
                    return mCurrentEdition
                }

                override fun openBookmark(page: TemplatePage?) {
                    // A null page is ignored and leaves the page browser flag as it is.
                    if (page == null) {
                        return
                    }
                    // The flag is cleared first, so openBookmark does not run its own
                    // onBackPressed to close the browser it was called from.
                    isPageBrowserVisible = false
                    this@EditionsWithToolbarFragment.openBookmark(page.getId())
                }

                override fun getCurrentPage(): BaseReaderPage? {
                    return mReaderFragment?.currentPage
                }
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    this::class.java.simpleName,
                    e
                )
            )
        }

    }

    final override fun setupHeader() {
        super.setupHeader()

        // Only a TemplateNavigationBar accepts the delegate. Any other header type is left without
        // one.
        try {
            (mHeaderNavBar as? TemplateNavigationBar)?.setDelegate(browserDelegate)

            // Apply padding if specified
            val padding = configModel?.headerToolbar?.itemsPadding
            // Each side is replaced only when the config gives a value. A null side keeps the
            // container's current padding. For example, left=8 with the other sides null changes
            // only the left padding, to 8. These raw values are not scaled by deviceScale, unlike
            // the keyline height.
            if (padding != null) {
                val container = mHeaderNavBar?.getItemsContainer()
                if (container != null) {
                    container.setPadding(
                        padding.left?.toInt() ?: container.paddingLeft,
                        padding.top?.toInt() ?: container.paddingTop,
                        padding.right?.toInt() ?: container.paddingRight,
                        padding.bottom?.toInt() ?: container.paddingBottom
                    )
                }
            }

            // The keyline colour is parsed with safeParseColour. The height is scaled by
            // deviceScale, which defaults to 1.0 when no SdkManager exists, and then rounded. For
            // example, a height of 2 at scale 2.75 gives 5.5, which rounds to 6 pixels.
            val keyline = configModel?.headerToolbar?.keyline

            if (keyline != null) {
                mHeaderNavBar?.getKeyline()?.setBackgroundColor(
                    ColourUtils.parseColour(
                        keyline.colour
                    )
                )
                val headerLineParams = mHeaderNavBar?.getKeyline()?.layoutParams
                val lineHeight = keyline.height
                val scale = SdkManagerInstance.sdkManager?.scale ?: 1.0f
                if (headerLineParams != null) {
                    headerLineParams.height = (scale * lineHeight!!.toInt()).roundToInt()
                }
                // A keyline that is already visible ends setup here. Otherwise its visibility is
                // set in a post, so it applies on a later UI-thread pass after the pending layout
                // changes.
                val keylineView = mHeaderNavBar?.getKeyline()
                if (keylineView != null && keylineView.visibility == View.VISIBLE) {
                    return
                }
                mHeaderNavBar?.getKeyline()?.post {
                    mHeaderNavBar?.getKeyline()?.visibility = View.VISIBLE
                }
            }

        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    this::class.java.simpleName,
                    e
                )
            )
        }

    }

    final override fun setupHeaderNavBar(config: IConfigNavigationBar?, visible: Boolean, animate: Boolean) {
        // All three arguments are ignored. The config always comes from getConfigHeaderNavBar(),
        // which also resizes the header, and the call uses the five-argument superclass overload
        // with visible=true, animate=false and two more true flags.
        super.setupHeaderNavBar(getConfigHeaderNavBar(), true, false, true, true)
    }

    /**
     * Unlike the header setup, this one is open to subclasses. Item padding and the delegate are
     * applied only when the footer is a TemplateNavigationBar, but container padding is applied to
     * any footer type.
     */
    override fun setupFooter() {
        super.setupFooter()

        try {
            val footer = mFooterNavBar
            if (footer is TemplateNavigationBar) {
                footer.setDelegate(browserDelegate)

                footer.setLeftItemPadding(configModel?.footerToolbar?.leftItemPadding)
                footer.setRightItemPadding(configModel?.footerToolbar?.rightItemPadding)
            }

            // Apply padding if specified
            val padding = configModel?.footerToolbar?.itemsPadding
            if (padding != null) {
                val container = mFooterNavBar?.getItemsContainer()
                if (container != null) {
                    container.setPadding(
                        padding.left?.toInt() ?: container.paddingLeft,
                        padding.top?.toInt() ?: container.paddingTop,
                        padding.right?.toInt() ?: container.paddingRight,
                        padding.bottom?.toInt() ?: container.paddingBottom
                    )
                }
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    this::class.java.simpleName,
                    e
                )
            )
        }

    }

    final override fun setReader(reader: IReader?) {
        super.setReader(reader)

        try {
            // Native sharing is disabled every time a reader is set. Sharing then goes through
            // SHARE_PAGE in handleAction, which calls sharePageAction on the reader in front.
            ReaderManagerInstance.getInstance().configManager.disableNativeShare(true)

            // The queued values move only into a TemplateReader. Any other reader type leaves them
            // queued for the next setReader call. They are reset after the transfer so that a
            // later reader does not jump to the same target again.
            if (mReaderFragment is TemplateReader) {
                (mReaderFragment as TemplateReader).contentDelegate = browserDelegate
                (mReaderFragment as TemplateReader).pendingSectionId = pendingSectionId
                mReaderFragment.setPostLoadPageJumpNum(pendingPageJumpNum)
                (mReaderFragment as TemplateReader).pendingPageId = pendingPageId

                pendingSectionId = null
                pendingPageJumpNum = -1
                pendingPageId = null
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    this::class.java.simpleName,
                    e
                )
            )
        }

    }

    final override fun getConfigHeaderNavBar(): IConfigNavigationBar? {
        try {
            // The toolbar is chosen from the current page's template name. As a side effect, the
            // header bar's height and visibility are updated on every call.
            val currentPage = mReaderFragment?.currentPage as? TemplatePage
            val toolbar = resolveHeaderToolbar(currentPage?.originalTemplateName)
            if (toolbar != null) {

                val height = toolbar.height

                // A positive height is scaled and applied, and the bar is shown. For example, 44
                // at scale 2.5 gives 110 pixels. A height of 0 or less hides the bar (GONE). A
                // null height shows the bar at its current height. Visibility changes are posted;
                // the height change is not.
                if (height != null) {
                    if (height > 0) {
                        val scale = SdkManagerInstance.sdkManager?.scale ?: 1.0f
                        mHeaderNavBar?.updateHeight((height * scale).roundToInt())
                        mHeaderNavBar?.post { mHeaderNavBar?.visibility = View.VISIBLE }
                    } else {
                        mHeaderNavBar?.post { mHeaderNavBar?.visibility = View.GONE }
                    }
                } else {
                    mHeaderNavBar?.post { mHeaderNavBar?.visibility = View.VISIBLE }
                }

                return toolbar
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    this::class.java.simpleName,
                    e
                )
            )
        }

        // Reached when no toolbar matches the current template, or after a caught exception.
        return super.getConfigHeaderNavBar()
    }

    override fun getConfigFooterNavBar(): IConfigNavigationBar? {
        try {
            val currentPage = mReaderFragment?.currentPage
            // Only positive heights resize the footer. A zero height is not hidden the way it is
            // for the header. The resolved toolbar is returned even when it is null, so the
            // superclass fallback applies only after an exception.
            val toolbar = resolveFooterToolbar(currentPage as? TemplatePage)
            if (toolbar?.height != null) {
                val height = toolbar.height ?: 0
                if (height > 0) {
                    val scale = SdkManagerInstance.sdkManager?.scale ?: 1.0f
                    mFooterNavBar?.updateHeight((height * scale).roundToInt())
                }
            }
            return toolbar
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    this::class.java.simpleName,
                    e
                )
            )
            return super.getConfigFooterNavBar()
        }
    }

    final override fun getLayout(): Int {
        try {
            // The overlay layout is chosen unless settings exist and navbarOverlayMode is false.
            // With no settings at all, the overlay layout is used.
            if (getConfigSettings() != null && !getConfigSettings()?.navbarOverlayMode!!) {
                return R.layout.activity_templatereader
            } else {
                return R.layout.activity_templatereader_overlay
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    this::class.java.simpleName,
                    e
                )
            )
        }

        return R.layout.activity_templatereader
    }

    final override fun getConfigMenu(): IConfigMenu? {
        // The config settings are written to the system settings only when an SdkManager exists.
        // Null settings, or a missing manager, fall back to the superclass menu.
        val manager = sdkManager
        var settings: Settings? = null
        if (manager != null) {
            settings = configModel?.settings
            manager.updateMenuSettings(settings)
        }
        return settings ?: super.getConfigMenu()
    }

    final override fun getCurrentPage(): BaseReaderPage? {
        // In bookmark mode the bookmarked page takes priority. This affects every caller of
        // currentPage here, including REMOVE_BOOKMARK and createToggleEditionsState. If no page is
        // bookmarked, the main reader's page is used.
        if (bookmarkMode) {
            val bookmarkedPage = bookmarkReader?.currentPage
            if (bookmarkedPage != null) {
                return bookmarkedPage
            }
        }
        return super.getCurrentPage()
    }

    /**
     * openBrowsable calls this before loading a different edition, so items from the old toolbar
     * do not remain while the new content loads.
     */
    fun removeNavBarItems() {
        try {
            mHeaderNavBar?.removeAllItems()
            mFooterNavBar?.removeAllItems()
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    this::class.java.simpleName,
                    e
                )
            )
        }

    }

    final override fun savePSConfig(): Boolean {
        return false
    }

    final override fun onBackPressed() {
        try {
            // In the normal path the blocker is hidden, the title is refreshed only when back will
            // return to the reader itself, and then the superclass handles the back press. The
            // standalone path removes only an old-article popover, and the superclass is not
            // called.
            if (!standaloneShown) {
                try {
                    setTouchBlockerVisibility(View.GONE)
                    var shouldRefreshTitle = true
                    // The branch order decides what back closes in bookmark mode. An open media
                    // popover is closed first. If no page browser is open, bookmark mode itself
                    // ends. If a browser is open, only the browser closes. Outside bookmark mode
                    // an open browser closes without a title refresh.
                    if (bookmarkMode) {
                        if (articleMediaShown) {
                            // Close media article
                            articleMediaShown = false
                            shouldRefreshTitle = false
                        } else if (!isPageBrowserVisible) {
                            bookmarkMode = false
                        } else {
                            shouldRefreshTitle = false
                        }
                    } else if (isPageBrowserVisible) {
                        shouldRefreshTitle = false
                    }

                    if (shouldRefreshTitle) {
                        // The title is refreshed from the main reader's page, not the bookmarked
                        // one. refreshControls receives a null page when that page is not a
                        // TemplatePage.
                        val currentPage = mReaderFragment?.currentPage as? TemplatePage
                        refreshControls(currentPage, null, null)
                    }
                } catch (e: Throwable) {
                    ReaderManager.reportError(
                        ContentException(
                            ContentException.Reason.EXCEPTION,
                            this::class.java.simpleName,
                            e
                        )
                    )
                }

                super.onBackPressed()
            } else {
                // If standaloneShown is true but no old-article popover is held, back does nothing
                // here.
                val oldArticle = oldArticleFragment
                if (oldArticle != null) {
                    childFragmentManager.beginTransaction()
                        .remove(oldArticle)
                        .commit()
                    // forceUpdateEdition receives the popover's pendingPageId. An empty id makes
                    // it reload the first edition of the root publication.
                    forceUpdateEdition(oldArticle.pageId)
                    oldArticleFragment = null
                }
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    this::class.java.simpleName,
                    e
                )
            )
        }

    }

    override fun handleAction(action: Action?): Boolean {
        // Each action is handled and then passed to super.handleAction in every case, including
        // unknown names, null actions and caught exceptions. The return value is always the
        // superclass's.
        try {
            if (action != null) {
                when (action.name) {
                    Action.ActionName.OPEN_BOOKMARK -> {
                        // Only a non-empty String guid is accepted. The first bookmark opens a new
                        // BookmarkReader. Later ones scroll the existing reader instead of
                        // stacking another.
                        val bookmarkPageGuid = action.params?.get(Action.ActionParam.PAGE_GUID)
                        if (bookmarkPageGuid is String && !TextUtils.isEmpty(bookmarkPageGuid)) {
                            if (!bookmarkMode) {
                                openBookmark(bookmarkPageGuid)
                            } else {
                                bookmarkReader?.scrollToPage(bookmarkPageGuid)
                            }
                        }
                    }

                    // This branch acts only in bookmark mode. Because getCurrentPage is
                    // overridden, currentPage resolves to the bookmarked page when one exists.
                    Action.ActionName.REMOVE_BOOKMARK -> if (bookmarkMode) {
                        SdkManagerInstance.sdkManager?.readerManager?.bookmarkManager?.removeBookmark(
                            currentPage,
                            mReaderFragment.pageCollection,
                            true,
                            null
                        )
                    }

                    Action.ActionName.OPEN_CUSTOM_VIEW -> {
                        val paramsCustom = action.params
                        // The CUSTOM_VIEW param must be a non-empty String. Unknown names fall out
                        // of the when block without any effect.
                        if (paramsCustom != null && paramsCustom.containsKey(Action.ActionParam.CUSTOM_VIEW)) {
                            val view = paramsCustom[Action.ActionParam.CUSTOM_VIEW]
                            if (view is String && !TextUtils.isEmpty(view)) {
                                when (view) {
                                    "Editions" -> {
                                        // "Editions" and "MyContent" work as toggles: they open a
                                        // browser when none is visible and otherwise press back to
                                        // close it. Editions are loaded asynchronously, and the
                                        // browser appears only when loadEditionsForBrowser calls
                                        // back.
                                        if (!isPageBrowserVisible) {
                                            try {
                                                loadEditionsForBrowser { editions ->
                                                    showEditionsBrowser(this, view, editions)
                                                }
                                            } catch (e: Throwable) {
                                                ReaderManager.reportError(
                                                    ContentException(
                                                        ContentException.Reason.EXCEPTION,
                                                        this::class.java.simpleName,
                                                        e
                                                    )
                                                )
                                            }
                                        } else {
                                            onBackPressed()
                                        }
                                    }

                                    "MyContent" -> if (!isPageBrowserVisible) {
                                        showMyContent(view)
                                    } else {
                                        onBackPressed()
                                    }

                                    "Settings" -> try {
                                        // The drawer is locked closed in setupMenu, so this
                                        // programmatic openDrawer is the only way in shown here.
                                        sendShownViewAction(view)
                                        // Open the menu
                                        mMenuDrawer.openDrawer()
                                    } catch (e: Throwable) {
                                        ReaderManager.reportError(
                                            ContentException(
                                                ContentException.Reason.EXCEPTION,
                                                this::class.java.simpleName,
                                                e
                                            )
                                        )
                                    }

                                    "custom", "webview" -> {
                                        // When online, a String URI is required. The VALUE param,
                                        // if it is a String, is the view name that openUrl checks
                                        // against the login and registration rules. When offline,
                                        // an error popover is shown instead.
                                        if (NetworkUtils.isNetworkAvailable(context)) {
                                            if (paramsCustom[Action.ActionParam.URI] is String) {
                                                val value = paramsCustom[Action.ActionParam.VALUE] as? String
                                                openUrl(value, paramsCustom[Action.ActionParam.URI] as String)
                                            }
                                        } else {
                                            showErrorMessage(
                                                getString(R.string.error_openingLink_titleOffline),
                                                getString(R.string.error_openingLink_offline)
                                            )
                                        }
                                    }

                                    "DismissSettings", "DismissBookmarks" -> {
                                        onBackPressed()
                                    }

                                    "oldContent" -> {
                                        // This branch and the two below reuse the incoming params
                                        // map, and showStandaloneFragment branches again on the
                                        // same CUSTOM_VIEW value. "clickedImage" matches none of
                                        // those names, so it reaches the media popover fallback.
                                        showStandaloneFragment(paramsCustom)
                                    }

                                    "editionUpdate" -> {
                                        showStandaloneFragment(paramsCustom)
                                    }

                                    "helper" -> {
                                        showHelper(view)
                                    }

                                    "clickedImage" -> {
                                        // A PAGE param is required here. The media popover then
                                        // also needs a String PAGE_GUID and an Int VALUE, or its
                                        // casts fail and the error is reported.
                                        if (paramsCustom[Action.ActionParam.PAGE] != null) {
                                            showStandaloneFragment(paramsCustom)
                                        }
                                    }

                                    "ToggleEditionsVisibility" -> {
                                        // A holder is returned only when VISIBILITY is an Int. Its
                                        // parallel action and state lists are applied together,
                                        // index by index.
                                        val holder =
                                            createToggleEditionsState(
                                                action,
                                                paramsCustom
                                            )
                                        if (holder != null) {
                                            onStateChanged(holder.mActions, holder.mStates)
                                        }
                                    }
                                }
                            }
                        }
                    }

                    Action.ActionName.CLOSE_VIEW -> {
                        val params = action.params
                        // Null params are ignored. With a CUSTOM_VIEW param, only "accessExpired"
                        // is handled and every other name is ignored. Without a CUSTOM_VIEW param
                        // the action acts as back.
                        if (params != null) {
                            if (params.containsKey(Action.ActionParam.CUSTOM_VIEW)) {
                                val view = params.get(Action.ActionParam.CUSTOM_VIEW)
                                if (view is String && !TextUtils.isEmpty(view) && view == "accessExpired") {
                                    try {
                                        setTouchBlockerVisibility(View.GONE)
                                        // The flag is cleared before the fragment is removed, so a
                                        // back press during the removal takes the normal path.
                                        standaloneShown = false
                                        val expired = accessExpiredFragment
                                        if (expired != null) {
                                            childFragmentManager.beginTransaction()
                                                .remove(expired)
                                                .commit()
                                        }
                                    } catch (e: Throwable) {
                                        ReaderManager.reportError(
                                            ContentException(
                                                ContentException.Reason.EXCEPTION,
                                                this::class.java.simpleName,
                                                e
                                            )
                                        )
                                    }
                                }
                            } else {
                                onBackPressed()
                            }
                        }
                    }

                    Action.ActionName.BLOCK_READER_TOUCH -> {
                        val paramsBlock = action.params
                        // Only a Boolean FLAG has an effect: true shows the blocker and false
                        // hides it. The drawer listener in setupMenu sends these actions.
                        if (paramsBlock != null) {
                            if (paramsBlock.containsKey(Action.ActionParam.FLAG)) {
                                val flag = paramsBlock.get(Action.ActionParam.FLAG)
                                if (flag is Boolean)
                                    setTouchBlockerVisibility(if (flag) View.VISIBLE else View.GONE)
                            }
                        }
                    }

                    Action.ActionName.UPDATE_SETTING -> {
                        val paramsSetting = action.params
                        if (paramsSetting != null && paramsSetting.containsKey(Action.ActionParam.FLAG)) {
                            val flagSetting = paramsSetting[Action.ActionParam.FLAG]
                            // The menu is rebuilt only when FLAG equals the string "debug".
                            if ("debug" == flagSetting) setupMenu()
                        }
                    }

                    Action.ActionName.CUSTOM_ACTION -> {
                        val params = action.params
                        if (params != null && params.containsKey(Action.ActionParam.CUSTOM_ACTION_NAME)) {
                            val name = params[Action.ActionParam.CUSTOM_ACTION_NAME] as? String
                            // Data is deleted only after the OK button is pressed (the working
                            // popover shows, then the app restarts); Cancel dismisses the dialog. No dialog appears when the
                            // fragment has no context.
                            if ("deleteAllData" == name) {
                                val dialogContext = context
                                if (dialogContext != null) {
                                    val builder = AlertDialog.Builder(dialogContext)
                                    builder.setTitle(R.string.dataManagement_deleteAll_title)
                                    builder.setMessage(R.string.dataManagement_deleteAll_desc)
                                    builder.setCancelable(false)
                                    val dialog = builder.setPositiveButton(android.R.string.ok, RetryDialogListener(2, this, dialogContext))
                                        .setNegativeButton(android.R.string.cancel, null)
                                        .create()
                                    dialog.show()
                                }
                            }

                            // This re-enables the observer that openBookmark disabled on the main
                            // TemplateReader. A null reader, or one that is not a TemplateReader,
                            // is passed as null.
                            if ("bookmarksDismissed" == name) {
                                SdkManagerInstance.sdkManager?.readerManager?.actionManager
                                    ?.enableObserver(mReaderFragment as? TemplateReader)
                            }
                        }
                    }

                    Action.ActionName.LOGIN_SUCCESS -> {
                        // Both login outcomes close the working or error popover and clear
                        // standaloneShown.
                        closeFragment()
                    }

                    Action.ActionName.LOGIN_FAILED -> {
                        closeFragment()
                    }

                    Action.ActionName.ACCESS_CHECK_USER_FAILED -> {
                        // The working popover is closed before the access-expired popover opens.
                        // No VALUE is passed, so that popover gets neither content nor popup
                        // arguments.
                        closeFragment()

                        try {
                            val params = HashMap<Action.ActionParam, Any?>()
                            params.put(Action.ActionParam.CUSTOM_VIEW, "accessExpired")
                            showStandaloneFragment(params)
                        } catch (e: Throwable) {
                            ReaderManager.reportError(
                                ContentException(
                                    ContentException.Reason.EXCEPTION,
                                    this::class.java.simpleName,
                                    e
                                )
                            )
                        }
                    }

                    Action.ActionName.ACCOUNT_DELETED -> {
                        // The registration item is reset to DEFAULT after an account is deleted.
                        // The ACCOUNT_REGISTERED branch below builds the same one-item lists with
                        // ACTIVE instead. Each list has exactly one entry, so the action and its
                        // state line up.
                        val registerConfig = PSConfigAction()
                        registerConfig.name = Action.ActionName.REGISTER_ACCOUNT.configName
                        val itemStateRegister = PSConfigItemState.ITEM_STATE.DEFAULT
                        val registerAction = Action(registerConfig)
                        val actionsRegister = ArrayList<Action>()
                        val statesRegister = ArrayList<PSConfigItemState.ITEM_STATE>()
                        actionsRegister.add(registerAction)
                        statesRegister.add(itemStateRegister)
                        onStateChanged(actionsRegister, statesRegister)
                    }

                    Action.ActionName.ACCOUNT_REGISTERED -> {
                        val registerConfig = PSConfigAction()
                        registerConfig.name = Action.ActionName.REGISTER_ACCOUNT.configName
                        val itemStateRegister = PSConfigItemState.ITEM_STATE.ACTIVE
                        val registerAction = Action(registerConfig)
                        val actionsRegister = ArrayList<Action>()
                        val statesRegister = ArrayList<PSConfigItemState.ITEM_STATE>()
                        actionsRegister.add(registerAction)
                        statesRegister.add(itemStateRegister)
                        onStateChanged(actionsRegister, statesRegister)
                    }

                    Action.ActionName.SHARE_PAGE -> {
                        // Sharing goes to whichever reader is in front: the TemplateReader
                        // normally, and the bookmark reader in bookmark mode.
                        if (!bookmarkMode) {
                            (mReaderFragment as? TemplateReader)?.sharePageAction(action)
                        } else {
                            bookmarkReader?.sharePageAction(action)
                        }
                    }

                    else -> {}
                }
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    this::class.java.simpleName,
                    e
                )
            )
        }

        return super.handleAction(action)
    }

    fun createToggleEditionsState(
        action: Action,
        params: HashMap<Action.ActionParam, Any?>
    ): ActionStateHolder? {
        try {
            // An empty map, or a missing or non-Int VISIBILITY, returns null, and the caller then
            // skips the state change.
            if (params.size > 0) {
                val visibility = params[Action.ActionParam.VISIBILITY]
                if (visibility is Int) {
                    var actions = ArrayList<Action>()
                    var states = ArrayList<PSConfigItemState.ITEM_STATE>()
                    var isDownloaded = false
                    val state: PSConfigItemState.ITEM_STATE
                    // A VISIBILITY of 0, which is View.VISIBLE, marks only the Editions item
                    // ACTIVE. Any other value marks it DEFAULT and also rebuilds the page-changed
                    // item states when a reader exists. For example, View.GONE with a reader
                    // yields the holder from createPageChangedActions plus the Editions action at
                    // the end.
                    if (visibility == View.VISIBLE) {
                        state = PSConfigItemState.ITEM_STATE.ACTIVE
                    } else {
                        state = PSConfigItemState.ITEM_STATE.DEFAULT
                        if (mReaderFragment != null) {
                            val pageChanged =
                                Action(Action.ActionName.PAGE_CHANGED, ReaderWithToolbarFragment.TAG)
                            pageChanged.params = action.params
                            pageChanged.addParam(Action.ActionParam.PAGE_NUM, currentPage?.pageNum)
                            val isBookmarked = currentPage?.isBookmarked ?: false
                            pageChanged.addParam(Action.ActionParam.IS_BOOKMARKED, isBookmarked)
                            val bookmarkedState =
                                if (isBookmarked) PSConfigItemState.ITEM_STATE.ACTIVE else state
                            // These flags are added to the incoming action. The bookmark and
                            // downloaded states are ACTIVE when the flag is true and otherwise
                            // fall back to the DEFAULT editions state.
                            action.addParam(Action.ActionParam.IS_BOOKMARKED_STATE, bookmarkedState)
                            val page = currentPage
                            if (page != null) {
                                isDownloaded = page.isDownloaded
                            }
                            action.addParam(Action.ActionParam.IS_DOWNLOADED, isDownloaded)
                            val downloadedState =
                                if (isDownloaded) PSConfigItemState.ITEM_STATE.ACTIVE else state
                            action.addParam(Action.ActionParam.IS_DOWNLOADED_STATE, downloadedState)
                            // When createPageChangedActions returns null, the empty lists are
                            // kept, and the holder ends up holding only the Editions entry.
                            val holder = createPageChangedActions(pageChanged, pageChanged.params)
                            if (holder != null) {
                                actions = holder.mActions
                                states = holder.mStates
                            }
                        }
                    }
                    // The Editions action is always appended last, with its state, so the action
                    // and state lists stay the same length.
                    val editionsAction = Action(Action.ActionName.OPEN_CUSTOM_VIEW, action.origin)
                    SdkManagerInstance.sdkManager?.readerManager?.actionManager?.addDefaultParams(editionsAction)
                    editionsAction.addParam(Action.ActionParam.CUSTOM_VIEW, "Editions")
                    actions.add(editionsAction)
                    states.add(state)
                    val holder = ActionStateHolder()
                    holder.mActions = actions
                    holder.mStates = states
                    return holder
                }
            }
            return null
        } catch (e: Throwable) {
            // Failures here go to onContentException, not reportError, and the method returns
            // null, so no state change is applied.
            onContentException(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    ReaderWithToolbarFragment.TAG,
                    e
                )
            )
            return null
        }
    }

    final override fun setupMenu() {
        super.setupMenu()

        try {
            // Locked closed, the drawer cannot be swiped open. The Settings custom view opens it
            // in code.
            mMenuDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

            mMenuDrawer.addDrawerListener(object : DrawerLayout.DrawerListener {
                override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                }

                override fun onDrawerOpened(drawerView: View) {
                }

                override fun onDrawerClosed(drawerView: View) {
                }

                // While the drawer settles, reader touches are blocked, and they are released when
                // it returns to idle. The dragging state sends nothing.
                override fun onDrawerStateChanged(newState: Int) {
                    val action = Action(Action.ActionName.BLOCK_READER_TOUCH, this::class.java.simpleName)
                    if (newState == DrawerLayout.STATE_SETTLING) {
                        action.addParam(Action.ActionParam.FLAG, true)
                        SdkManagerInstance.sdkManager?.readerManager?.actionManager?.notify(action)
                    } else if (newState == DrawerLayout.STATE_IDLE) {
                        action.addParam(Action.ActionParam.FLAG, false)
                        SdkManagerInstance.sdkManager?.readerManager?.actionManager?.notify(action)
                    }
                }
            })
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    this::class.java.simpleName,
                    e
                )
            )
        }

    }

    fun setTouchBlockerVisibility(visibility: Int) {
        try {
            // A post is made only when the visibility would change, or when there is no blocker;
            // the post does nothing then. Because the change lands on a later UI pass, two quick
            // calls before it runs can both post, and the last one wins.
            if (touchBlocker == null || touchBlocker?.visibility != visibility) {
                touchBlocker?.post { touchBlocker?.visibility = visibility }
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    this::class.java.simpleName,
                    e
                )
            )
        }

    }

    fun setBackButtonState(toolbarConfig: ToolbarConfig?) {
        try {
            // The result is false unless a config exists, the showBackButtonFromSectionsOnly
            // resource is true and the reader is a TemplateReader. The field keeps the value
            // written last, and both resolvers call this method, so the later resolution decides
            // the back button.
            var enableBackBtn = false

            if (toolbarConfig != null &&
                resources.getBoolean(R.bool.showBackButtonFromSectionsOnly)
            ) {
                if (mReaderFragment is TemplateReader) {
                    val prevPage = (mReaderFragment as TemplateReader?)?.mPreviousPage
                    // Left items
                    val leftItems = toolbarConfig.leftItems
                    if (leftItems != null) {
                        for (item in leftItems) {
                            if (item != null && item.states?.get("ShowWhenSectionArticleSelected") != null) {
                                val itemStates = item.states
                                if (itemStates != null) {
                                    for (state in itemStates.values) {
                                        // For matching items, every state's enabled flag mirrors
                                        // whether the TemplateReader has a previous page.
                                        enableBackBtn = prevPage != null
                                        state.enabled = enableBackBtn
                                    }
                                }
                            }
                        }
                    }
                    // Center items and right items
                    val centerItems = toolbarConfig.centreItems
                    if (centerItems != null) {
                        for (item in centerItems) {
                            if (item != null && item.states?.get("ShowWhenSectionArticleSelected") != null) {
                                val itemStates = item.states
                                if (itemStates != null) {
                                    for (state in itemStates.values) {
                                        enableBackBtn = prevPage != null
                                        state.enabled = enableBackBtn
                                    }
                                }
                            }
                        }
                    }

                    val rightItems = toolbarConfig.rightItems
                    if (rightItems != null) {
                        for (item in rightItems) {
                            if (item != null && item.states?.get("ShowWhenSectionArticleSelected") != null) {
                                val itemStates = item.states
                                if (itemStates != null) {
                                    for (state in itemStates.values) {
                                        enableBackBtn = prevPage != null
                                        state.enabled = enableBackBtn
                                    }
                                }
                            }
                        }
                    }
                }
            }

            mBackBtnInToolbar = enableBackBtn
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    this::class.java.simpleName,
                    e
                )
            )
        }

    }

    fun resolveFooterToolbar(page: TemplatePage?): ToolbarConfig? {
        var result: ToolbarConfig? = null

        // In bookmark mode the page is ignored. Otherwise article-like templates get the article
        // toolbar, and in a section named "puzzles" (any case) the puzzles toolbar, falling back
        // to article when none is set. For example, a templateArticle page in section "Puzzles"
        // with no mPuzzles gets mArticle. Null or unknown templates get the section toolbar.
        if (!bookmarkMode) {
            when (page?.originalTemplateName) {
                "templateArticle", "page_pdf", "templateMultiArticles" -> {
                    if (!page?.getSection().equals("puzzles", ignoreCase = true)) {
                        result = sdkManager?.configModel?.footerToolbar?.articleConfig
                    } else {
                        result = sdkManager?.configModel?.footerToolbar?.puzzlesConfig
                            ?: sdkManager?.configModel?.footerToolbar?.articleConfig
                    }
                }
                "advert_html", "advert", "pdf", "jpeg", "advert_pdf"
                -> {
                    result = sdkManager?.configModel?.footerToolbar?.advertConfig
                }
                "templateSection" -> {
                    result = sdkManager?.configModel?.footerToolbar?.sectionConfig
                }
                "replica_pdf_page" -> {
                    result = sdkManager?.configModel?.footerToolbar?.replicaConfig
                }
                else -> {
                    result = sdkManager?.configModel?.footerToolbar?.sectionConfig
                }
            }
        } else {
            result = sdkManager?.configModel?.footerToolbar?.bookmarksConfig
        }

        // The back-button state is recomputed from whichever toolbar was chosen, even when that
        // toolbar is null.
        setBackButtonState(result)

        return result
    }

    fun resolveHeaderToolbar(templateName: String?): ToolbarConfig? {
        var result: ToolbarConfig? = null

        if (!bookmarkMode) {
            // This mirrors resolveFooterToolbar, but without the puzzles case and without a
            // default. An unknown or null template yields null, and getConfigHeaderNavBar then
            // falls back to the superclass config.
            when (templateName) {
                "templateArticle", "page_pdf", "templateMultiArticles" -> {
                    result = sdkManager?.configModel?.headerToolbar?.articleConfig
                }
                "advert_html", "advert", "pdf", "jpeg", "advert_pdf"
                -> {
                    result = sdkManager?.configModel?.headerToolbar?.advertConfig
                }
                "templateSection" -> {
                    result = sdkManager?.configModel?.headerToolbar?.sectionConfig
                }
                "replica_pdf_page" -> {
                    result = sdkManager?.configModel?.headerToolbar?.replicaConfig
                }
            }
        } else {
            result = sdkManager?.configModel?.headerToolbar?.bookmarksConfig
        }

        setBackButtonState(result)

        return result
    }

    fun forceUpdateEdition(editionId: String?) {
        try {
            val manager = SdkManagerInstance.sdkManager
            // Nothing happens unless an SdkManager exists and its root edition is valid. An empty
            // or null id picks the first edition listed for the root publication; any other id is
            // looked up among the root publication's editions.
            if (manager != null && manager.publishedEditionsManager.findEditionsModel(null, null) != null) {
                val edition: PublishedEdition? = if (TextUtils.isEmpty(editionId)) {
                    manager.publishedEditionsManager
                        .findEditionsModel(null, editionId)
                        ?.editions
                        ?.firstOrNull()
                } else {
                    val editionsManager = manager.publishedEditionsManager
                    editionsManager.findEditionByGuid(
                        editionId ?: "",
                        editionsManager.findEditionsModel(null, null)
                    )
                }

                if (edition != null) {
                    val contentManager = manager.readerManager?.contentManager
                    // The reader is cleared and the working popover shown only when the content
                    // manager is a PSContentManager. Otherwise no work is done and no popover
                    // appears.
                    if (contentManager != null && contentManager is PSContentManager) {
                        // Clear cache and close reader
                        mReaderFragment.resetContents()
                        showWorkingDialog(null)
                        // Delete from disk for reload
                        val options = ContentOptions()
                        options.pageType = "template"
                        options.downloaded = true
                        contentManager.deleteEditionsByGuid(
                            listOf(edition.id),
                            object : IContentManager.IContentListListener<ReaderEdition> {
                                override fun deliverContent(content: List<ReaderEdition>?) = onLoadContentComplete(PSContentManager.State.SUCCESS, content, null, null)
                                override fun failed(e: ContentException?) = onLoadContentComplete(null, null, e, null)
                                fun onLoadContentComplete(
                                    state: PSContentManager.State?,
                                    data: List<BaseContent>?,
                                    error: ContentException?,
                                    msg: String?
                                ) {
                                    try {
                                        // The listener may run off the UI thread, so the popover
                                        // removal and reader reload are submitted to it.
                                        PSThreadManager.getInstance().submitOnUiThread {
                                            closeFragment()
                                            // Success needs both the SUCCESS state and non-null
                                            // data. forceLoad=true makes openBrowsable reload even
                                            // though the edition id matches the one already open.
                                            if (state === PSContentManager.State.SUCCESS && data != null) {
                                                openBrowsable(edition, null, -1, true)
                                            } else {
                                                showErrorMessage(
                                                    null,
                                                    "Failed to update content,  please try again"
                                                )
                                            }
                                        }
                                    } catch (e: Throwable) {
                                        ReaderManager.reportError(
                                            ContentException(
                                                ContentException.Reason.EXCEPTION,
                                                this::class.java.simpleName,
                                                e
                                            )
                                        )
                                    }

                                }
                            },
                            options
                        )
                    }
                } else {
                    // A lookup that finds no edition is reported with INVALID_EDITION, and the
                    // reader is left untouched.
                    ReaderManager.reportError(
                        ContentException(
                            ContentException.Reason.INVALID_EDITION,
                            this::class.java.simpleName
                        )
                    )
                }
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    this::class.java.simpleName,
                    e
                )
            )
        }

    }

    /**
     * A hook for subclasses to supply their own editions browser. showEditionsBrowser calls it
     * each time the browser opens.
     */
    open fun newEditionsBrowser(): EditionsBrowserFragment {
        return EditionsBrowserFragment()
    }

    fun openLatestEdition() {
        try {
            val manager = SdkManagerInstance.sdkManager
            if (manager != null && manager.publishedEditionsManager.findEditionsModel(null, null) != null) {
                // The lookup is keyed by the current edition's guid and takes the first element.
                // An empty list throws inside get(0), and the catch reports it. A null result is
                // ignored by showEditionPullout.
                val latestEdition: PublishedEdition? = manager.publishedEditionsManager
                    .findEditionsModel(null, mReaderFragment.pageCollection.editionGuid)
                    ?.editions
                    ?.get(0)

                showEditionPullout(this, latestEdition, null)
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    this::class.java.simpleName,
                    e
                )
            )
        }

    }

    fun closeFragment() {
        try {
            // standaloneShown is cleared whichever popover was open, but only the fragment held in
            // workingFragment is removed.
            setTouchBlockerVisibility(View.GONE)
            standaloneShown = false
            val working = workingFragment
            if (working != null) {
                childFragmentManager.beginTransaction()
                    .remove(working)
                    .commit()
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    this::class.java.simpleName,
                    e
                )
            )
        }

    }

    fun sendOldContentAction(flag: Boolean) {
        try {
            // This builds the same OPEN_CUSTOM_VIEW "oldContent" shape that handleAction sends to
            // showStandaloneFragment, carrying the current page, the edition guid and the flag,
            // then broadcasts it through the action manager.
            val action = Action()
            action.name = Action.ActionName.OPEN_CUSTOM_VIEW
            SdkManagerInstance.sdkManager?.readerManager?.actionManager?.addDefaultParams(action)
            action.addParam(Action.ActionParam.CUSTOM_VIEW, "oldContent")
            action.addParam(Action.ActionParam.PAGE_GUID, mReaderFragment?.currentPage?.id)
            action.addParam(Action.ActionParam.EDITION_GUID, mReaderFragment?.pageCollection?.editionGuid)
            action.addParam(Action.ActionParam.FLAG, flag)
            SdkManagerInstance.sdkManager?.readerManager?.actionManager?.notify(action)
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    this::class.java.simpleName,
                    e
                )
            )
        }

    }

    fun showWorkingDialog(content: String?) {
        try {
            val params = HashMap<Action.ActionParam, Any?>()
            params.put(Action.ActionParam.CUSTOM_VIEW, "workingDialog")
            // A null content falls back to the default please-wait string.
            params.put(
                Action.ActionParam.VALUE,
                if (content == null) getString(R.string.working_pleaseWait) else content
            )
            showStandaloneFragment(params)
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    this::class.java.simpleName,
                    e
                )
            )
        }

    }

    fun showErrorMessage(title: String?, msg: String?) {
        try {
            val params = HashMap<Action.ActionParam, Any?>()
            params.put(Action.ActionParam.CUSTOM_VIEW, "errorMessage")
            // The title goes in VALUE and the message in EXCEPTION. Each falls back to the
            // please-wait string when null.
            params.put(
                Action.ActionParam.VALUE,
                title ?: getString(R.string.working_pleaseWait)
            )
            params.put(
                Action.ActionParam.EXCEPTION,
                msg ?: getString(R.string.working_pleaseWait)
            )
            showStandaloneFragment(params)

            // The Crashlytics log is written only when a Firebase app has been initialised,
            // because FirebaseCrashlytics.getInstance needs a default app.
            if (FirebaseApp.getApps(ReaderManagerInstance.getInstance().applicationContext).isNotEmpty()) {
                FirebaseCrashlytics.getInstance()
                    .log(this::class.java.simpleName + ".showErrorMessage: " + msg)
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    this::class.java.simpleName,
                    e
                )
            )
        }

    }

    fun showStandaloneFragment(params: HashMap<Action.ActionParam, Any?>) {
        try {
            // Any open menu drawer is closed first, so the popover is not hidden under it.
            if (mMenuDrawer != null && mMenuDrawer.isDrawerOpen()) {
                mMenuDrawer.closeDrawer()
            }

            // The edition id comes from EDITION_GUID, or from an EDITION TemplateEdition when that
            // is empty. The page id comes from PAGE_GUID, or from PAGE, where a PageGroup
            // contributes its getPage(). A PAGE of any other type fails the cast and is reported.
            var editionId = params[Action.ActionParam.EDITION_GUID] as? String
            if (TextUtils.isEmpty(editionId)) {
                editionId = (params[Action.ActionParam.EDITION] as? TemplateEdition)?.id
            }

            var pageId = params[Action.ActionParam.PAGE_GUID] as? String
            if (TextUtils.isEmpty(pageId)) {
                val page = params[Action.ActionParam.PAGE]

                if (page is PageGroup) {
                    pageId = (page.getPage() as TemplatePage).id
                } else {
                    pageId = (page as TemplatePage?)?.id
                }
            }

            val fragment: BaseFragment
            val args = Bundle()
            // CUSTOM_VIEW must be a String. A missing value fails this cast and the popover is not
            // shown.
            val customView = params[Action.ActionParam.CUSTOM_VIEW] as String

            when (customView) {

                "editionUpdate" -> {
                    // The edition-updated popover blocks the reader and counts as standalone.
                    // Dismissing it closes the popover. Clicking it reloads the root publication's
                    // first edition. Its updated flag is false when FLAG is absent.
                    setTouchBlockerVisibility(View.VISIBLE)
                    standaloneShown = true
                    val updated = FragmentEditionUpdated()

                    if (editionId != null && editionId.length > 0) {
                        args.putString("arg_edition_id", editionId)
                    }

                    updated.listener = object : FragmentEditionUpdated.Listener {
                        override fun onDismiss() {
                            closeFragment()
                        }

                        override fun onClick() {
                            forceUpdateEdition(null)
                        }
                    }

                    updated.updated =
                        if (params.containsKey(Action.ActionParam.FLAG))
                            params[Action.ActionParam.FLAG] as Boolean
                        else
                            false
                    fragment = updated
                }
                "webview" -> {
                    // The web view popover needs a String URI. It neither shows the touch blocker
                    // nor sets standaloneShown.
                    fragment = WebViewFragment()
                    val url = params[Action.ActionParam.URI] as String
                    args.putString("url", url)
                    sendShownViewAction(customView)
                }

                "oldContent" -> {
                    // The FLAG captured here is sent again by sendOldContentAction when the
                    // popover is clicked. Unlike the other standalone popovers, this one does not
                    // show the touch blocker.
                    val showOldLabel = params[Action.ActionParam.FLAG] as? Boolean ?: false
                    standaloneShown = true
                    val article = FragmentOldArticle()
                    article.contentDelegate = browserDelegate
                    oldArticleFragment = article
                    article.listener = object : FragmentOldArticle.Listener {
                        override fun onDismiss() {
                            closeFragment()
                        }

                        override fun onClick() {
                            sendOldContentAction(showOldLabel)
                        }
                    }

                    if (editionId != null && editionId.length > 0) {
                        args.putString("arg_edition_id", editionId)
                    }

                    if (pageId != null && pageId.length > 0) {
                        args.putString("arg_pageId", pageId)
                    }

                    sendShownViewAction(customView)
                    fragment = article
                }

                "accessExpired" -> {
                    setTouchBlockerVisibility(View.VISIBLE)
                    standaloneShown = true
                    val expired = FragmentAccessExpired()
                    fragment = expired
                    accessExpiredFragment = expired
                    // The content and popup arguments are added only when a VALUE key is present.
                    // A non-String value stores null.
                    if (params.containsKey(Action.ActionParam.VALUE)) {
                        args.putString("arg_content", params[Action.ActionParam.VALUE] as? String)
                        args.putString("arg_popup", params[Action.ActionParam.POPUPS] as? String)
                    }
                }

                "errorMessage" -> {
                    setTouchBlockerVisibility(View.VISIBLE)
                    standaloneShown = true
                    val message = FragmentErrorMessage()
                    fragment = message
                    message.dismissListener = object : FragmentErrorMessage.Listener {
                        override fun onDismiss(isRetry: Boolean) {
                            closeFragment()
                            if (isRetry) {
                                forceUpdateEdition(null)
                            }
                        }
                    }
                    // The error popover is stored in workingFragment so that closeFragment can
                    // remove it. A retry dismissal also reloads the root publication's first
                    // edition.
                    workingFragment = message
                    if (params.containsKey(Action.ActionParam.VALUE)) {
                        args.putString("arg_content", params[Action.ActionParam.VALUE] as? String)
                    }
                    if (params.containsKey(Action.ActionParam.EXCEPTION)) {
                        args.putString(
                            "arg_error",
                            params[Action.ActionParam.EXCEPTION] as? String
                        )
                    }
                }
                "workingDialog" -> {
                    setTouchBlockerVisibility(View.VISIBLE)
                    standaloneShown = true
                    val working = FragmentWorking()
                    fragment = working
                    workingFragment = working
                    if (params.containsKey(Action.ActionParam.VALUE)) {
                        args.putString("arg_content", params[Action.ActionParam.VALUE] as? String)
                    }
                }

                else -> {
                    // Any unmatched name opens the media popover. It needs a String PAGE_GUID and
                    // an Int VALUE as the page index; the flag is set before those casts run.
                    articleMediaShown = true
                    fragment = FragmentArticleMedia()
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

            // Every popover goes into popoverContainer and onto the back stack under its class
            // name. closeFragment and CLOSE_VIEW remove popovers with plain remove transactions
            // instead of popping the stack.
            fragment.arguments = args
            childFragmentManager.beginTransaction()
                .add(R.id.popoverContainer, fragment, null)
                .addToBackStack(fragment.javaClass.simpleName)
                .commit()
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    this::class.java.simpleName,
                    e
                )
            )
        }

    }

    fun showHelper(customViewName: String?) {
        try {
            val helperItems = SdkManagerInstance.sdkManager?.configModel?.app?.helperScreens
            // The helper screens appear only when the config lists helper content. This popover
            // does not set standaloneShown or the touch blocker.
            if (helperItems != null && !helperItems.isEmpty()) {
                if (mMenuDrawer != null && mMenuDrawer!!.isDrawerOpen()) {
                    mMenuDrawer!!.closeDrawer()
                }
                sendShownViewAction(customViewName)
                childFragmentManager.beginTransaction()
                    .add(R.id.popoverContainer, FragmentHelperScreens(), null)
                    .addToBackStack("FragmentHelperScreens")
                    .commit()
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    this::class.java.simpleName,
                    e
                )
            )
        }

    }

    fun sendShownViewAction(view: String?) {
        try {
            // The event carries the current edition id from the delegate, the view name and the
            // default params, then is broadcast.
            val action = Action(Action.ActionName.SHOWN_VIEW, this::class.java.simpleName)
            action.addParam(
                Action.ActionParam.EDITION_GUID,
                browserDelegate?.getCurrentPageCollection()?.id
            )
            action.addParam(Action.ActionParam.CUSTOM_VIEW, view)
            SdkManagerInstance.sdkManager?.readerManager?.actionManager?.addDefaultParams(action)
            SdkManagerInstance.sdkManager?.readerManager?.actionManager?.notify(action)
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    this::class.java.simpleName,
                    e
                )
            )
        }

    }

    fun openUrl(view: String?, url: String) {
        try {
            // The checks run in order. The first literal view name requires registration and
            // triggers REGISTER_ACCOUNT. Next, any view in the itemsRequiringLogin resource
            // (matched case-insensitively) needs a login or a subscription. Only when both checks
            // pass is the URL opened.
            val requiresLogin =
                resources.getStringArray(R.array.itemsRequiringLogin)
                    .any { it.equals(view, ignoreCase = true) }
            val isLoggedIn =
                SdkManagerInstance.sdkManager?.readerManager?.securityManager?.isLoggedIn == true

            val hasSubscription =
                SdkManagerInstance.sdkManager?.readerManager?.securityManager?.hasSubscription() == true

            val isRegistered =
                SdkManagerInstance.sdkManager?.readerManager?.securityManager?.isRegistered == true

            if (view == "Times+" && !isRegistered) {
                val registerAction = Action(Action.ActionName.REGISTER_ACCOUNT, this::class.java.simpleName)
                SdkManagerInstance.sdkManager?.readerManager?.actionManager?.notify(registerAction)
            } else if (requiresLogin && !isLoggedIn && !hasSubscription) {
                val errorTitle = getString(R.string.error_actionRequires_titleLogin)
                var errorMessage = getString(R.string.error_actionRequires_login)
                // The {ITEM} placeholder is replaced with the view name, or with "this option"
                // when the name is null.
                errorMessage =
                    errorMessage.replace("{ITEM}", view ?: "this option", ignoreCase = false)
                showErrorMessage(errorTitle, errorMessage)
            } else {
                val args = Bundle()
                args.putString("url", url)
                args.putBoolean("add_back_btn", true)
                args.putBoolean("arg_doubletap", false)

                // Any URL containing ".pdf" anywhere, including before a query string, opens in
                // PdfFragment. Every other URL opens in WebViewFragment with cookies enabled.
                val clazz =
                    if (url.contains(".pdf"))
                        PdfFragment::class
                    else {
                        // If it's not PDF we permit cookies to be loaded
                        args.putBoolean("arg_enableCookies", true)
                        WebViewFragment::class
                    }

                val clazzName = clazz.qualifiedName

                if (clazzName != null) {
                    // The holder is loaded only while an activity is attached. The Crashlytics log
                    // still runs without one.
                    activity?.let {
                        loadFragmentHolder(it, clazzName, "", args)
                    }

                    if (FirebaseApp.getApps(ReaderManagerInstance.getInstance().applicationContext).isNotEmpty())
                        FirebaseCrashlytics.getInstance()
                            .log(this::class.java.simpleName + ".openUrl: " + url + ", in " + clazzName)
                }
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    this::class.java.simpleName,
                    e
                )
            )
        }

    }

    final override fun loadContent(content: ReaderEdition?, options: ContentOptions?, loadListener: ReaderLoadListener?) {
        // The editions shown here are template editions: the template reader shows them unless
        // the options name another reader.
        val opts = options ?: ContentOptions()
        if (opts.fragmentClass == null) opts.fragmentClass = TemplateReader::class.java
        super.loadContent(content, opts, loadListener)
        try {
            // The key's presence, not its value, decides this, so the tutorial is shown on the
            // first load only. The key is set after showHelper is called, even when no helper
            // content exists.
            val prefs = ReaderPreferences.getUserPrefs()
            // Show tutorial over reader
            if (!prefs.contains("shownTutorial")) {
                showHelper("helper")
                prefs.edit().putBoolean("shownTutorial", true).apply()
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(ContentException.Reason.EXCEPTION, this::class.java.simpleName, e)
            )
        }
    }

    open fun openBrowsable(
        browsableLoad: IBrowsable?,
        pullout: TemplatePullout? = null,
        pageNum: Int = -1,
        forceLoad: Boolean = false
    ) {
        try {
            // The reader must be a TemplateReader. Otherwise the cast fails and the error is
            // reported.
            val reader = mReaderFragment as TemplateReader
            val edition = reader.pageCollection as TemplateEdition?

            if (edition != null) {
                // When the same edition is already open and forceLoad is false, the reader
                // navigates within it and nothing reloads. A pullout goes to its section. A
                // pageNum of 0 or more goes to that page. A pending page id goes to the matching
                // page, or nowhere if it is not found. Otherwise the reader goes to page 1.
                if (browsableLoad?.id == edition.id && !forceLoad) {
                    if (pullout != null) {
                        val section =
                            edition.getTemplateSections()?.firstOrNull { it.getSectionGuid() == pullout.getSectionid() }
                        if (section != null) {
                            goToSection(section)
                            return
                        }
                    } else if (browsableLoad != null) {
                        if (pageNum > -1) {
                            mReaderFragment.goToPage(pageNum)
                            return
                        }
                        val pageId = pendingPageId
                        if (pageId != null && pageId.length > 0) {
                            // Find page
                            val pageToGoto = mReaderFragment.getPageGroups().getPageById(pendingPageId)
                            if (pageToGoto != null) {
                                mReaderFragment.goToPage(pageToGoto.getPageNum())
                                return
                            }
                        } else {
                            mReaderFragment.goToPage(1)
                        }
                    }
                    // Every same-edition case ends here, including a pullout with no matching
                    // section.
                    return
                }
            }

            // Remove current header and footer items
            removeNavBarItems()

            // The per-call target fields go onto a new ContentOptions built from
            // mInitialContentOptions.
            val opts = ContentOptions(mInitialContentOptions)

            // Only one target is applied, in priority order: the pullout's section, then
            // pendingSectionId, then pageNum, then a non-empty pendingPageId.
            if (pullout != null) {
                reader.pendingSectionId = pullout.getSectionid()
            } else if (!TextUtils.isEmpty(pendingSectionId)) {
                reader.pendingSectionId = pendingSectionId
            } else if (pageNum > -1) {
                opts.pageNum = pageNum
            } else {
                val pageId = pendingPageId
                if (pageId != null && pageId.length > 0) {
                    opts.pageId = pendingPageId
                }
            }
            // browsableLoad must be a ReaderEdition. Any other type fails the cast and is
            // reported.
            loadContent(browsableLoad as ReaderEdition, opts, mLoadListener)

        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    this::class.java.simpleName,
                    e
                )
            )
        }
    }

    /*
    * Opens the bookmarked page with the given id in a bookmark reader.
    * */
    fun openBookmark(guid: String) {
        try {
            // An empty guid does nothing. An open page browser is closed through back before the
            // reader is added. The main reader's observer stays disabled until a
            // bookmarksDismissed custom action arrives.
            if (!TextUtils.isEmpty(guid)) {
                if (isPageBrowserVisible) {
                    onBackPressed()
                }
                bookmarkMode = true

                // Disable observer
                SdkManagerInstance.sdkManager?.readerManager?.actionManager
                    ?.disableObserver(mReaderFragment as? TemplateReader)

                sendShownViewAction("OPEN_BOOKMARK")
                val reader = BookmarkReader()
                bookmarkReader = reader
                reader.contentDelegate = browserDelegate
                val args = Bundle()
                args.putString("currentpageid", guid)
                reader.arguments = args
                // The bookmark reader sits in the inlay target above the main reader, on the back
                // stack under the name "BookmarkReader".
                childFragmentManager.beginTransaction()
                    .add(R.id.reader_fragment_inlayTarget, reader, null)
                    .addToBackStack("BookmarkReader")
                    .commit()
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    this::class.java.simpleName,
                    e
                )
            )
        }

    }

    open fun loadEditionsForBrowser(loadListener: (List<IBrowsable>) -> Unit) {
        try {
            // When online, loadListener runs only if loadSettings reports a non-null list. Offline
            // it gets the editions of the current publication already known.
            if (NetworkUtils.isNetworkAvailable(context)) {
                sdkManager?.loadSettings(object : SdkManager.EditionsLoadListener {
                    override fun onLoadEditionsComplete(editions: List<IBrowsable>?) {
                        if (editions != null) {
                            loadListener(editions)
                        }
                    }
                })
            } else {
                val manager = sdkManager
                if (manager != null) {
                    val publicationId = mCurrentEdition?.publicationId
                    if (publicationId != null) {
                        val cachedEditions = manager.publishedEditionsManager.findEditionsModel(null, null)
                            ?.editions?.filter { it.publicationGuid == publicationId }
                        if (cachedEditions != null) loadListener(cachedEditions)
                    }
                }
            }
        } catch (e: Exception) {
            ReaderManager.reportError(
                ContentException(ContentException.Reason.EXCEPTION, this::class.java.simpleName, e)
            )
        }

    }

    /**
     * A hook for subclasses to supply their own content browser. showMyContent calls it each time.
     */
    open fun newContentBrowser(): MyContentBrowserFragment {
        return MyContentBrowserFragment()
    }

    fun showMyContent(customViewName: String?) {
        try {
            // The browser is shown against the current edition with its dividers, title, skip
            // buttons, margins, decoration and edit button all turned off, and styled from the
            // config's myContent settings.
            val yourContent = newContentBrowser()

            yourContent.setPageCollection(mCurrentEdition)

            yourContent.setShowDividers(false)
            yourContent.setShowTopTitle(false)
            yourContent.setEnableSkipBtns(false)
            yourContent.setApplyTopMargin(false)
            yourContent.setApplyItemDecoration(false)
            yourContent.setShowEditButton(false)

            yourContent.applyStyleSettings(
                SdkManagerInstance.sdkManager?.configModel?.appStyle?.readerSettings?.myContentStyle
            )

            sendShownViewAction(customViewName)
            showPageBrowser(yourContent)
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    this::class.java.simpleName,
                    e
                )
            )
        }

    }

    fun showPageBrowser(browserView: Fragment) {
        try {
            // The flag is set first, because the Editions and MyContent toggles read it to decide
            // whether the next press opens or closes a browser.
            isPageBrowserVisible = true

            val fragmentManager = childFragmentManager
            val previousBrowser = fragmentManager.findFragmentById(R.id.pageBrowser_container)

            val removal = fragmentManager.beginTransaction()
            // An existing browser is removed, and the latest back stack entry is popped at once,
            // so only one browser entry stays stacked.
            if (previousBrowser != null) {
                removal.remove(previousBrowser)
                removal.commit()
                fragmentManager.popBackStackImmediate()
            }

            val transaction = fragmentManager.beginTransaction()
            transaction.setCustomAnimations(
                android.R.anim.fade_in,
                android.R.anim.fade_out,
                android.R.anim.fade_in,
                android.R.anim.fade_out
            )
            transaction.add(R.id.pageBrowser_container, browserView, null)
            transaction.addToBackStack(null)
            transaction.commit()

            // Block touches on the reader
            val action = Action(Action.ActionName.BLOCK_READER_TOUCH, this::class.java.simpleName)
            action.addParam(Action.ActionParam.FLAG, true)
            action.addParam(Action.ActionParam.EDITION_GUID, browserDelegate?.getCurrentPageCollection()?.id)
            SdkManagerInstance.sdkManager?.readerManager?.actionManager?.notify(action)
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    this::class.java.simpleName,
                    e
                )
            )
        }

    }

    fun goToSection(section: TemplateSection) {
        try {
            val pageHolder = (mReaderFragment as TemplateReader).pageCollection as TemplateEdition
            val groups = pageHolder.getPageGroups()
            // The target is the index of the first page group that holds a pullout page whose
            // section equals the section's name. For example, with groups [A, B, C] and the
            // pullout page in C, goToIndex receives 2, a group index and not a page number. No
            // match does nothing.
            var pageToGoto = -1
            if (groups != null) {
                var index = 0
                for (row in groups) {
                    val found = row?.getPages()?.firstOrNull { page ->
                        (page as TemplatePage).getSection() == section.getName() && page.isPullout()
                    }
                    if (found != null) {
                        pageToGoto = index
                        break
                    }
                    index++
                }
            }

            if (pageToGoto != -1) {
                (mReaderFragment as TemplateReader).goToIndex(pageToGoto)
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    this::class.java.simpleName,
                    e
                )
            )
        }

    }

    companion object {

        fun showEditionPullout(
            fragment: EditionsWithToolbarFragment,
            edition: PublishedEdition?,
            pullout: TemplatePullout?
        ) {
            // A null edition does nothing. Hiding the nav bar is wrapped in its own try, so a
            // failure there does not stop the edition from opening.
            if (edition != null) {
                try {

                    try {
                        fragment.hideNavBar(true)
                    } catch (e: Throwable) {
                        ReaderManager.reportError(
                            ContentException(
                                ContentException.Reason.EXCEPTION,
                                fragment.javaClass.simpleName,
                                e
                            )
                        )
                    }

                    // An open browser is closed through back, after a broadcast resets the
                    // Editions item to GONE so that the toggle state matches.
                    if (fragment.isPageBrowserVisible) {
                        val action = Action(Action.ActionName.OPEN_CUSTOM_VIEW, fragment::class.java.simpleName)
                        SdkManagerInstance.sdkManager?.readerManager?.actionManager?.addDefaultParams(action)
                        action.addParam(Action.ActionParam.VISIBILITY, View.GONE)
                        action.addParam(Action.ActionParam.CUSTOM_VIEW, "ToggleEditionsVisibility")
                        SdkManagerInstance.sdkManager?.readerManager?.actionManager?.notify(action)

                        fragment.onBackPressed()
                    }

                    // The edition (and pullout) is marked opened for the editions browser.
                    fragment.context?.getSharedPreferences("previouslyOpened", Context.MODE_PRIVATE)?.edit()?.apply {
                        putBoolean(edition.id, true)
                        if (pullout != null) putBoolean(PSUtils.insertSeparator(pullout.editionGuid, pullout.name), true)
                    }?.apply()

                    // openBrowsable runs 333 ms later on the header bar's queue, not straight away
                    // after the back press.
                    fragment.mHeaderNavBar.postDelayed(
                        { fragment.openBrowsable(edition, pullout) },
                        333
                    )
                } catch (e: Throwable) {
                    ReaderManager.reportError(
                        ContentException(
                            ContentException.Reason.EXCEPTION,
                            fragment.javaClass.simpleName,
                            e
                        )
                    )
                }

            }
        }

        /**
         * The browser starts on the edition that holds the current page. For example, with
         * editions [E1, E2, E3] and the page in E2, arg_pagenum is 1. If that edition has a
         * pullout named like the page's section, its name goes into arg_parent_page.
         */
        fun showEditionsBrowser(fragment: EditionsWithToolbarFragment, customViewName: String?, allEditions: List<IBrowsable>) {

            val args = Bundle()
            args.putBoolean("arg_manual_load", true)
            val zinebrowser = fragment.newEditionsBrowser()
            zinebrowser.setShowDividers(false)
            zinebrowser.setShowClose(fragment.showClose)

            zinebrowser.setShowTopTitle(false)
            zinebrowser.setShowTabStrip(false)
            zinebrowser.setEnableSkipBtns(false)
            zinebrowser.setApplyTopMargin(false)
            zinebrowser.setApplyItemDecoration(false)

            zinebrowser.setPageCollection(fragment.mCurrentEdition)
            val style =
                SdkManagerInstance.sdkManager?.configModel?.appStyle?.readerSettings?.editionsBrowser
            zinebrowser.styleSettings = style
            (zinebrowser.mImageCarouselView as? TemplateCarouselView)?.setStyle(style)
            (zinebrowser.mImageCarouselView as? TemplateCarouselView)?.setApplyHeadlineResize(false)
            zinebrowser.setPages(allEditions)

            // Set current edition
            val lastPage = fragment.mReaderFragment?.currentPage as? TemplatePage
            if (lastPage != null) {
                // Find location in zinebrowser
                var pageIndex = -1
                var i = 0
                while (i < zinebrowser.getPages().size) {
                    val zine = zinebrowser.getPages().get(i)
                    if (zine.getId() == lastPage.editionGuid) {
                        pageIndex = i
                        break
                    }
                    i++
                }

                if (pageIndex != -1) {
                    args.putInt("arg_pagenum", pageIndex)

                    val zine = zinebrowser.getPages().get(pageIndex) as? PublishedEdition
                    if (zine != null) {
                        var pullout: TemplatePullout? = null
                        val pullouts = zine.pullouts
                        if (pullouts != null) {
                            for (p in pullouts) {
                                if (p?.getName() == lastPage.getSection()) {
                                    pullout = p
                                    break
                                }
                            }
                        }

                        if (pullout != null) args.putString(
                            "arg_parent_page",
                            pullout.getName()
                        )
                    }
                }
            }

            zinebrowser.setArguments(args)

            // Before the browser appears, a broadcast marks the Editions item as VISIBLE, which
            // createToggleEditionsState turns into the ACTIVE state.
            val action = Action(Action.ActionName.OPEN_CUSTOM_VIEW, fragment::class.java.simpleName)
            SdkManagerInstance.sdkManager?.readerManager?.actionManager?.addDefaultParams(action)
            action.addParam(Action.ActionParam.VISIBILITY, View.VISIBLE)
            action.addParam(Action.ActionParam.CUSTOM_VIEW, "ToggleEditionsVisibility")
            SdkManagerInstance.sdkManager?.readerManager?.actionManager?.notify(action)

            // This may run inside the loadSettings callback, so the shown-view event and the
            // fragment transactions in showPageBrowser are submitted to the UI thread.
            PSThreadManager.getInstance().submitOnUiThread {
                fragment.sendShownViewAction(customViewName)
                fragment.showPageBrowser(zinebrowser)
            }
        }


    }
}
