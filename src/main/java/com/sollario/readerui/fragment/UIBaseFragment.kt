/*
 * Shared base for fragments that list editions and publications, typed by the edition and
 * publication models that their adapter and NewsstandManager use. View setup is deferred by
 * posting runnables to the root view: one wires the SwipeRefreshLayout to refreshContent, and the
 * other applies the styled background, which is applied again on every resume. An Observer
 * registered with the reader's action manager calls refreshContent when a bookmark changes or an
 * edition finishes downloading or is deleted. It is added after creation, enabled on resume,
 * disabled on pause and removed on destroy. Subclasses supply the adapter, the handling of loaded
 * publications and the refresh itself.
 */
package com.sollario.readerui.fragment

import android.os.Bundle
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.fragment.BaseFragment
import com.sollario.readerui.component.NewsstandManager
import com.sollario.readerui.component.adapter.BasicContentAdapter
import com.sollario.readerui.component.model.PublicationGroup
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R
import java.util.Observable
import java.util.Observer

/**
 * UIBaseFragment - Base class for newsstand/library fragments.
 *
 */
abstract class UIBaseFragment<EDITION_TYPE, PUBLICATION_TYPE> : BaseFragment() {

    /**
     * Runs setupRefreshLayout from a posted message, so the lookup happens after setupViews has
     * returned.
     */
    private class ViewPostRunnable(val fragment: UIBaseFragment<*, *>, val v: View) : Runnable {
        override fun run() {
            fragment.setupRefreshLayout(v)
        }
    }

    /**
     * Catches and prints its own errors because it runs later from the message queue, outside the
     * try blocks that posted it.
     */
    private class RootViewPostRunnable(val fragment: UIBaseFragment<*, *>) : Runnable {
        override fun run() {
            try {
                applyBackground(fragment)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    private class RefreshListener(val fragment: UIBaseFragment<*, *>) : SwipeRefreshLayout.OnRefreshListener {
        override fun onRefresh() {
            fragment.refreshContent()
        }
    }

    private class ActionObserver(
        val fragment: UIBaseFragment<*, *>
    ) : Observer {
        /**
         * Only these four action names trigger refreshContent. Any other Action, or data that is
         * not an Action, is ignored.
         */
        override fun update(observable: Observable?, data: Any?) {
            if (data is Action) {
                when (data.name) {
                    Action.ActionName.BOOKMARK_ADDED,
                    Action.ActionName.BOOKMARK_REMOVED,
                    Action.ActionName.DOWNLOAD_EDITION_FINISHED,
                    Action.ActionName.DELETED_EDITION -> fragment.refreshContent()
                    else -> {}
                }
            }
        }
    }

    companion object {
        /**
         * Applies background color to the fragment's root view.
         */
        @JvmStatic
        fun applyBackground(fragment: UIBaseFragment<*, *>) {
            // Does nothing when the styling manager is null. Otherwise it passes the root view,
            // the "reader_primary" key and the color resolved from
            // ps_background_fragment_todaysPaper to applyBackgroundColor.
            val stylingManager = ReaderManagerInstance.getInstance().getStylingManager()
            stylingManager?.applyBackgroundColor(
                fragment.mRootView,
                "reader_primary",
                ReaderManagerInstance.getInstance().getApplicationContext().getColor(R.color.ps_background_fragment_todaysPaper)
            )
        }
    }


    var refreshLayout : SwipeRefreshLayout? = null
    var adapter: BasicContentAdapter? = null
    var newsstandManager: NewsstandManager<EDITION_TYPE, PUBLICATION_TYPE>? = null

    /**
     * This flag can be used to determine if we are in the middle of refreshing the data.
     */
    var isRefreshing: Boolean = false

    /**
     * Created in doPostOnCreate and kept in this field so that the same instance can later be
     * enabled, disabled and removed.
     */
    var actionObserver: Observer? = null

    var useGrid: Boolean = false

    override fun setupArguments(arguments: Bundle?) {
        super.setupArguments(arguments)

        // useGrid stays false unless the arguments carry "args_use_grid"; a null Bundle changes
        // nothing.
        if (arguments != null) {
            if (arguments.containsKey("args_use_grid")) {
                this.useGrid = arguments.getBoolean("args_use_grid")
            }
        }
    }

    override fun setupViews(rootView: View?) {
        try {
            rootView?.post(ViewPostRunnable(this, rootView))

            try {
                // Posts to mRootView rather than to the rootView parameter, so nothing is queued
                // when mRootView is null.
                mRootView?.post(RootViewPostRunnable(this))
            } catch (ignored: Throwable) {
                ignored.printStackTrace()
            }
        } catch (t: Throwable) {
            val exec = ContentException(ContentException.Reason.EXCEPTION, "NewsstandFragment")
            exec.setInternalException(t)
            NewsstandManager.logException(exec)
        }
    }

    open fun setupRefreshLayout(rootView: View) {
        try {
            refreshLayout =  rootView.findViewById<SwipeRefreshLayout>(R.id.ps_newsstand_swipeRefresh)
            refreshLayout?.setOnRefreshListener(RefreshListener(this))
        } catch (t: Throwable) {
            val exec = ContentException(ContentException.Reason.EXCEPTION, "NewsstandFragment")
            exec.setInternalException(t)
            NewsstandManager.logException(exec)
        }
    }

    /**
     * Declared final so subclasses cannot skip registering the observer. The superclass step
     * always runs first.
     */
    final override fun doPostOnCreate(isFirstAttachment: Boolean) {
        super.doPostOnCreate(isFirstAttachment)

        try {
            // Create our action observer
            actionObserver = ActionObserver(this)

            ReaderManagerInstance.getInstance()?.getActionManager()?.addObserver(actionObserver)
        } catch (ex: Throwable) {
            val exec = ContentException(ContentException.Reason.EXCEPTION, "NewsstandFragment", ex)
            NewsstandManager.logException(exec)
        }
    }

    final override fun doOnPostResume(isFirstAttachment: Boolean) {
        super.doOnPostResume(isFirstAttachment)

        try {
            // Turns the observer back on after onPause disabled it. The background is posted again
            // on every resume, not only on the first one.
            ReaderManagerInstance.getInstance()?.getActionManager()?.enableObserver(actionObserver)

            try {
                mRootView?.post(RootViewPostRunnable(this))
            } catch (ignored: Throwable) {
                ignored.printStackTrace()
            }
        } catch (ex: Throwable) {
            val exec = ContentException(ContentException.Reason.EXCEPTION, "NewsstandFragment", ex)
            NewsstandManager.logException(exec)
        }
    }

    override fun onDestroy() {
        try {
            // Removes the same instance that doPostOnCreate added, before super.onDestroy runs.
            ReaderManagerInstance.getInstance()?.getActionManager()?.removeObserver(actionObserver)
        } catch (ex: Throwable) {
            val exec = ContentException(ContentException.Reason.EXCEPTION, "NewsstandFragment", ex)
            NewsstandManager.logException(exec)
        }
        super.onDestroy()
    }

    override fun onPause() {
        try {
            // Disables the observer before super.onPause runs, mirroring the enable step in
            // doOnPostResume.
            ReaderManagerInstance.getInstance()?.getActionManager()?.disableObserver(actionObserver)
        } catch (ex: Throwable) {
            val exec = ContentException(ContentException.Reason.EXCEPTION, "NewsstandFragment", ex)
            NewsstandManager.logException(exec)
        }
        super.onPause()
    }

    abstract fun onPublicationsLoaded(data: PublicationGroup?,)

    abstract fun createAdapter() : BasicContentAdapter?

    /**
     * Called both by the pull-to-refresh listener and by ActionObserver, so each implementation
     * serves both triggers.
     */
    abstract fun refreshContent()
}
