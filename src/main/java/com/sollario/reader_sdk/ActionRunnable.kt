/*
 * Runs one deferred operation, chosen by the integer type, on an untyped target and argument. Each
 * case casts the two values to the types it expects. An instance holds only those three values, so
 * it can be posted to a handler or executor and run later on whatever thread picks it up. Cases 0
 * to 19 only cast and pass both values to a static helper. Later cases do their work inline:
 * futures, coroutine resumption, toolbar sizing, edition loading and popup setup. Any type without
 * a matching case falls through to the newsstand update branch.
 */
package com.sollario.reader_sdk

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.ProgressBar

import androidx.lifecycle.LiveData
import androidx.work.ListenableWorker
import androidx.work.impl.workers.ConstraintTrackingWorker
import androidx.work.impl.workers.areConstraintsUnmet
import androidx.work.impl.workers.future
import androidx.work.impl.workers.lock

import com.android.volley.VolleyError
import com.brightcove.player.model.Video
import com.brightcove.player.view.BaseVideoView
import com.google.common.util.concurrent.ListenableFuture
import com.sollario.reader_sdk.activity.reader.ReaderContainerActivity
import com.sollario.reader_sdk.component.content.BaseManager
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.content.PSTTSManager
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject
import com.sollario.reader_sdk.component.downloads2.cache.PSCacheManager
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager
import com.sollario.reader_sdk.component.downloads2.request.BytesRequest
import com.sollario.reader_sdk.component.images.PSImageManager
import com.sollario.reader_sdk.component.listener.IBrowsable
import com.sollario.reader_sdk.component.listener.Listeners
import com.sollario.reader_sdk.component.menu.PSMenuHelper
import com.sollario.reader_sdk.component.navigation.PSNavigationBarView
import com.sollario.reader_sdk.component.`object`.config.IConfigNavigationBar
import com.sollario.reader_sdk.component.`object`.config.PSConfigNavigationBarItems
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.PageCollection
import com.sollario.reader_sdk.fragment.page.PageFragment
import com.sollario.reader_sdk.fragment.pagebrowser.PSPageBrowserFragment
import com.sollario.reader_sdk.fragment.reader.PSReader
import com.sollario.reader_sdk.fragment.withtoolbar.ReaderWithToolbarFragment
import com.sollario.reader_sdk.util.Consts
import com.sollario.reader_sdk.util.PSUtils
import com.sollario.readerui.component.NewsstandManager
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.timessdk.data.model.PublishedEditionsModel
import com.sollario.timessdk.sdk.SdkManager
import com.sollario.timessdk.sdk.manager.SdkEditionManager
import com.sollario.timessdk.sdk.published.PublishedEditionsManager
import com.sollario.timessdk.ui.activity.PublishedEditionReaderActivity
import com.sollario.timessdk.ui.activity.TemplateReaderActivity
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentBrightcovePlayer
import com.sollario.timessdk.ui.widget.TemplateNavigationBar
import com.sollario.utilities.NetworkUtils
import com.pushly.android.AppMessageView
import com.pushly.android.appmessages.AppMessagePresenter
import com.pushly.android.appmessages.ButtonLayoutListener
import com.pushly.android.appmessages.PopupWindowListener
import com.pushly.android.enums.PNAppMessagePosition
import com.pushly.android.enums.PNAppMessageStyle
import com.pushly.android.models.PNAppMessage
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R
import com.tgam.articles.ArticlesActivity

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher

import listeners.AppMessageDismissListener

/**
 * Runs one of several deferred actions, selected by [type], on [target] with [argument].
 */
class ActionRunnable(
    val type: Int,
    val target: Any?,
    val argument: Any?
) : Runnable {

    /**
     * The suppression covers generic casts such as List<String?>, LiveData<Long> and
     * ListenableFuture. These casts check only the raw class, so the element type is not verified
     * at the cast itself.
     */
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Each branch needs a target and argument of exactly its cast types, and a mismatch throws
        // ClassCastException out of run. Cases 0 to 19 use nullable casts, so null reaches the
        // helper. Cases from 20 on cast the target to a non-null type, so a null target throws.
        when (type) {
            // Both the theme mode and the result listener may be null;
            // ReaderManager.applyThemeMode receives them unchanged.
            0 -> {
                val themeMode = target as Consts.ThemeMode?
                val successListener = argument as Listeners.SimpleResult?
                ReaderManager.applyThemeMode(themeMode, successListener)
            }

            1 -> {
                val readerManager = target as ReaderManager?
                val successListener = argument as Listeners.SimpleResult?
                ReaderManager.deliverResult(readerManager, successListener)
            }

            2 -> {
                val containerActivity = target as ReaderContainerActivity?
                val layoutParams = argument as ViewGroup.LayoutParams?
                ReaderContainerActivity.applyActionBarLayoutParams(containerActivity, layoutParams)
            }

            // Passes the text-to-speech manager and the content listener together, so the helper
            // can notify the listener in the context of that manager.
            3 -> {
                val textToSpeechManager = target as PSTTSManager?
                val contentListener = argument as IContentManager.IContentListener?
                PSTTSManager.notifyContentListener(textToSpeechManager, contentListener)
            }

            4 -> {
                val cacheManager = target as PSCacheManager?
                val cachedObject = argument as CachedObject?
                PSCacheManager.saveCachedObject(cacheManager, cachedObject)
            }

            // Cases 5, 6 and 7 all target a PSEditionManager; only the argument type differs, so
            // the type number alone decides which helper runs.
            5 -> {
                val editionManager = target as PSEditionManager?
                val completeListener = argument as com.sollario.utilities.Listeners.CompleteFailedListener?
                PSEditionManager.notifyCompleteListener(editionManager, completeListener)
            }

            6 -> {
                val editionManager = target as PSEditionManager?
                val editionList = argument as List<String?>?
                PSEditionManager.processEditionList(editionManager, editionList)
            }

            7 -> {
                val editionManager = target as PSEditionManager?
                val pageCollection = argument as PageCollection?
                PSEditionManager.processPageCollection(editionManager, pageCollection)
            }

            // The VolleyError is passed as the argument with the request as the target, and may be
            // null.
            8 -> {
                val bytesRequest = target as BytesRequest?
                val volleyError = argument as VolleyError?
                BytesRequest.deliverError(bytesRequest, volleyError)
            }

            9 -> {
                val imageView = target as ImageView?
                val drawable = argument as Drawable?
                PSImageManager.applyDrawable(imageView, drawable)
            }

            // The menu target is cast only to View, so any view type passes the cast here.
            10 -> {
                val menuView = target as View?
                val layoutParams = argument as ViewGroup.LayoutParams?
                PSMenuHelper.applyLayoutParams(menuView, layoutParams)
            }

            11 -> {
                val navigationBarView = target as PSNavigationBarView?
                val layoutParams = argument as ViewGroup.LayoutParams?
                PSNavigationBarView.applyLayoutParams(navigationBarView, layoutParams)
            }

            12 -> {
                val pageFragment = target as PageFragment?
                val contentException = argument as ContentException?
                PageFragment.handleContentError(pageFragment, contentException)
            }

            13 -> {
                val pageFragment = target as PageFragment?
                val contentListener = argument as IContentManager.IContentListener?
                PageFragment.notifyContentListener(pageFragment, contentListener)
            }

            14 -> {
                val pageBrowserFragment = target as PSPageBrowserFragment<*>?
                val browsable = argument as IBrowsable?
                PSPageBrowserFragment.openBrowsable(pageBrowserFragment, browsable)
            }

            // Unlike most cases, the view is the target and the PageFragment is the argument.
            15 -> {
                val pageView = target as View?
                val pageFragment = argument as PageFragment?
                PSReader.attachPageView(pageView, pageFragment)
            }

            16 -> {
                val reader = target as PSReader?
                val pageCollection = argument as PageCollection?
                PSReader.showPageCollection(reader, pageCollection)
            }

            // Only the LiveData class is checked by this cast; its Long element type is not.
            17 -> {
                val reader = target as PSReader?
                val liveData = argument as LiveData<Long>?
                PSReader.observeLiveData(reader, liveData)
            }

            18 -> {
                val toolbarFragment = target as ReaderWithToolbarFragment?
                val toolbarView = argument as View?
                ReaderWithToolbarFragment.handleToolbarView(toolbarFragment, toolbarView)
            }

            19 -> {
                val toolbarFragment = target as ReaderWithToolbarFragment?
                val layoutParams = argument as ViewGroup.LayoutParams?
                ReaderWithToolbarFragment.applyToolbarLayoutParams(toolbarFragment, layoutParams)
            }

            20 -> {
                // Non-null casts: a null target or argument throws before anything runs.
                val articlesActivity = target as ArticlesActivity
                val article = argument as String
                // The current activity is finished first, and openArticle is then called on that
                // same finishing instance with the false flag.
                articlesActivity.finish()
                articlesActivity.openArticle(article, false)
            }

            21 -> {
                // The manager is widened to BaseManager to reach mApplication, which serves as the
                // toast's context.
                val editionManager: BaseManager = target as SdkEditionManager
                val editionGuids = argument as ArrayList<*>
                // Only the size of the list is used. For example, three guids give "auto cleanup
                // started: 3".
                PSUtils.displayToast(editionManager.mApplication, "auto cleanup started: " + editionGuids.size)
            }

            22 -> {
                val worker = target as ConstraintTrackingWorker
                val innerFuture = argument as ListenableFuture<ListenableWorker.Result>?
                synchronized(worker.lock) {
                    // When worker.areConstraintsUnmet is true, the outer future completes at once with Retry and
                    // innerFuture is never used.
                    if (worker.areConstraintsUnmet) {
                        worker.future.set(ListenableWorker.Result.Retry())
                    } else {
                        // Otherwise the outer future is tied to innerFuture and completes with
                        // whatever result that future produces.
                        worker.future.setFuture(innerFuture)
                    }
                }
            }

            23 -> {
                val navigationBar = target as TemplateNavigationBar
                val progressBar: View = argument as ProgressBar
                val navBarConfig: IConfigNavigationBar? = navigationBar.navBarConfig
                val items: PSConfigNavigationBarItems? = navBarConfig?.items
                // A missing config or item list counts as zero items, which selects the
                // fixed-height branch.
                val itemCount = items?.itemCount ?: 0
                if (itemCount > 0) {
                    // With at least one item, the bar sizes itself to its content.
                    navigationBar.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                } else {
                    // Without items, match the progress bar's height, falling back to 4px
                    navigationBar.layoutParams.height = if (progressBar.height == 0) 4 else progressBar.height
                }
                // The bar is made visible only after its height is written into its layout params,
                // so it first appears at the chosen height.
                navigationBar.visibility = View.VISIBLE
            }

            24 -> {
                val readerActivity = target as PublishedEditionReaderActivity
                val editionsCallback = argument as androidx.transition.EditionsBrowserCallback

                try {
                    // The two paths read different managers: the online path uses
                    // SdkManagerInstance.sdkManager, the offline path uses
                    // readerActivity.sdkManager.
                    if (NetworkUtils.isNetworkAvailable(readerActivity)) {
                        // The account and application guids for the query are read from string
                        // resources on each run.
                        val accountGuid = readerActivity.getString(R.string.accountGuid)
                        val applicationGuid =
                            readerActivity.getString(R.string.applicationGuid)
                        // On the online path the callback is answered by EditionsListener, not
                        // here. If the shared sdkManager or its publishedEditionsManager is null,
                        // no request is made and the callback is never called.
                        val editionsListener =
                            PublishedEditionReaderActivity.EditionsListener(editionsCallback, readerActivity)
                        val sdkManager: SdkManager? = SdkManagerInstance.sdkManager
                        if (sdkManager != null) {
                            val publishedEditionsManager: PublishedEditionsManager? =
                                sdkManager.publishedEditionsManager
                            publishedEditionsManager?.fetchEditions(
                                appGuid = applicationGuid, accountId = accountGuid,
                                clientTag = applicationGuid, options = null,
                                listener = editionsListener
                            )
                        }
                    } else {
                        // Offline: answer from the locally stored editions
                        val sdkManager: SdkManager? = readerActivity.sdkManager
                        val publishedEditions: PublishedEditionsModel? =
                            sdkManager?.publishedEditionsManager?.findEditionsModel()
                        // If the manager chain or the stored model is missing, the callback
                        // receives null rather than an empty list.
                        editionsCallback.result(if (publishedEditions != null) publishedEditions.editions else null)
                    }
                } catch (ex: Exception) {
                    // An exception from either path is reported once, with the activity's simple
                    // class name as its source, and the handler does not call the callback.
                    ReaderManager.reportError(
                        ContentException(
                            ContentException.Reason.EXCEPTION,
                            readerActivity.javaClass.simpleName,
                            ex
                        )
                    )
                }
            }

            25 -> {
                val templateReaderActivity = target as TemplateReaderActivity
                val editionsCallback = argument as androidx.transition.EditionsBrowserCallback
                // All edition loading for the template reader is left to the static helper on
                // TemplateReaderActivity.
                TemplateReaderActivity.loadEditionsForBrowser(templateReaderActivity, editionsCallback)
            }

            26 -> {
                val continuation = target as CancellableContinuation<Unit>
                val dispatcher = argument as CoroutineDispatcher
                // resumeUndispatched resumes the continuation on the calling thread instead of
                // dispatching it through the dispatcher. The coroutine therefore runs
                // synchronously here until its next suspension. The with block supplies the
                // continuation as the receiver that the extension requires.
                with(continuation) { dispatcher.resumeUndispatched(Unit) }
            }

            27 -> {
                val fragmentBrightcovePlayer = target as FragmentBrightcovePlayer
                val video = argument as Video?
                val videoView: BaseVideoView? = fragmentBrightcovePlayer.videoView
                // With no video view nothing happens and the video is dropped; a null video is
                // passed to add as it is.
                videoView?.add(video)
            }

            28 -> {
                val presenter = target as AppMessagePresenter
                val activity = argument as Activity
                val message: PNAppMessage = presenter.message
                // The button's visibility and its global layout listener are set even when the
                // presenter is already destroyed; the destroyed check below guards only the popup
                // creation.
                presenter.button.visibility = if (message.showButton) View.VISIBLE else View.GONE
                presenter.button.viewTreeObserver.addOnGlobalLayoutListener(ButtonLayoutListener(presenter))
                val messageView: AppMessageView = presenter.view
                // The popup listener is created before the check but receives onPopupCreated only
                // when a window is actually built.
                val popupListener = PopupWindowListener(presenter)
                val context: Context = presenter.context
                if (!presenter.isDestroyed) {
                    // The window fills its parent in both directions and is focusable (the fourth
                    // argument), so it takes input focus while shown.
                    val window = PopupWindow(
                        messageView,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        true
                    )
                    // A fully transparent background leaves the message view as the popup's only
                    // visible content.
                    window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    window.isTouchable = true
                    window.isClippingEnabled = false
                    // The position's ordinal is mapped to a gravity: 0 pins the popup to the top,
                    // 1 to the bottom, and 2 or 3 only centre it horizontally. Any other ordinal
                    // throws NoWhenBranchMatchedException before the window is stored.
                    val gravity = when (message.getPosition(context).ordinal) {
                        0 -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
                        1 -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                        2, 3 -> Gravity.CENTER_HORIZONTAL
                        else -> throw NoWhenBranchMatchedException()
                    }
                    // A non-dismissible message ignores touches outside the popup. A dismissible
                    // one registers AppMessageDismissListener, which runs when the window is
                    // dismissed.
                    if (!message.isDismissible()) {
                        window.isOutsideTouchable = false
                    } else {
                        window.setOnDismissListener(AppMessageDismissListener(presenter))
                    }
                    // The window is an attached dialog unless the message uses a panel window or
                    // is a banner at the bottom. For example, a BANNER at BOTTOM gets
                    // TYPE_APPLICATION_PANEL, while a BANNER at TOP gets the attached dialog type.
                    window.windowLayoutType = if (!message.usesPanelWindow()
                        && (message.style != PNAppMessageStyle.BANNER
                                || message.getPosition(context) != PNAppMessagePosition.BOTTOM)
                    ) WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG
                    else WindowManager.LayoutParams.TYPE_APPLICATION_PANEL
                    // The window, activity and gravity are handed to a runnable posted on the root
                    // view of the activity's content. That work therefore runs later from the
                    // view's message queue, not inside this call.
                    activity.findViewById<View>(android.R.id.content).rootView
                        .post(androidx.profileinstaller.ShowPopupRunnable(window, activity, gravity, 9))
                    // The presenter stores the window, and the listener is notified, right after
                    // posting, so both happen before the posted runnable runs.
                    presenter.popupWindow = window
                    popupListener.onPopupCreated(window)
                }
            }

            else -> {
                // Every type not matched above, including negative values, ends up here, so the
                // target must be a NewsstandManager.
                val newsstandManager = target as NewsstandManager<*, *>
                val number = argument as Long?
                try {
                    // Catching Throwable means even errors from handleUpdate are reported, wrapped
                    // with the source "PS_NewsstandManager", instead of escaping run.
                    newsstandManager.handleUpdate(number)
                } catch (ex: Throwable) {
                    val contentException = ContentException(
                        ContentException.Reason.EXCEPTION,
                        "PS_NewsstandManager"
                    )
                    // The caught throwable is attached through setInternalException, not through
                    // the constructor as in type 24.
                    contentException.setInternalException(ex)
                    NewsstandManager.reportError(contentException)
                }
            }
        }
    }

}
