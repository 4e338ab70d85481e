/*
 * Fragment for the simplified publication screen, listing ReaderEdition items grouped by
 * PublicationGroup in a single recycler. setupViews calls setupRecycler, which picks a grid whose
 * first item fills the whole row, or a horizontal list. configureAdapter then builds the adapter
 * with three date formats and attaches it on a later pass of the view's message queue.
 * setupArguments fills the same shared NewsstandManager flags as the other publication fragment,
 * and subclasses can supply their own output date format.
 */
package com.sollario.readerui.fragment

import android.os.Bundle
import android.view.View

import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.readerui.component.NewsstandManager
import com.sollario.readerui.component.model.PublicationGroup
import com.sollario.readerui.widget.PSTitledContentRecycler
import com.sollario.utilities.DeviceUtils
import com.sollario.utilities.NetworkUtils
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

abstract class AbstractSimplifiedPublicationFragment :
    UIBaseFragment<ReaderEdition, PublicationGroup>() {

    var layoutManager: LinearLayoutManager? = null
    var recyclerView: RecyclerView? = null
    var timestamp: Long? = null

    @LayoutRes
    override fun getLayout(): Int {
        return R.layout.ps_fragment_simplifiedpublication
    }

    final override fun setupArguments(bundle: Bundle?) {
        super.setupArguments(bundle)

        context?.resources?.let {
            NewsstandManager.topCropImages = it.getBoolean(R.bool.ps_newsstand_topCropImages)
            NewsstandManager.useFormatDateInLeadEdition =
                it.getBoolean(R.bool.ps_newsstand_useFormatDateInLeadEdition)
            NewsstandManager.useFormatDateInAdapters =
                it.getBoolean(R.bool.ps_newsstand_useFormatDateInAdapters)
        }
    }

    /**
     * Takes the inner RecyclerView of the archive container. If the container is missing,
     * recyclerView becomes null and the layout manager is built but never attached.
     */
    fun setupRecycler(view: View?, isGrid: Boolean) {
        try {
            recyclerView = view?.findViewById<PSTitledContentRecycler?>(R.id.ps_newsstand_archiveContainer)?.mRecyclerView

            val density = DeviceUtils.getDensity(context)
            // For example, a first screen value of 1080 with a density of 2.0 gives 540, which is
            // under 600, so the screen counts as small.
            val isSmallScreen = DeviceUtils.getScreenSizeDp(context)[0] / density < 600f
            // Landscape or small screens get 2 columns and others get 3. In a grid, the first item
            // spans all of them.
            val spanCount = if (DeviceUtils.isLandscape(context) || isSmallScreen) 2 else 3

            // When the layout is not a grid, items run in one horizontal row in normal order.
            layoutManager = if (isGrid) {
                GridLayoutManager(context, spanCount)
            } else {
                LinearLayoutManager(
                    context,
                    LinearLayoutManager.HORIZONTAL,
                    false
                )
            }

            (layoutManager as? GridLayoutManager)?.spanSizeLookup = createSpanSizeLookup(spanCount)

            // The span lookup is set before this assignment, so the first layout pass already
            // makes item 0 full width.
            recyclerView?.layoutManager = layoutManager
        } catch (ex: Throwable) {
            NewsstandManager.logException(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    "NewsstandFragment"
                ).apply { setInternalException(ex) }
            )
        }
    }

    /**
     * Item 0 takes every span and all others take one. With 3 spans, item 0 fills the first row
     * and items 1 to 3 share the next.
     */
    open fun createSpanSizeLookup(spans: Int): GridLayoutManager.SpanSizeLookup {
        return object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (position == 0) spans else 1
            }
        }
    }

    /**
     * When createAdapter returns null, no formats are set and the adapter is set to null.
     */
    open fun configureAdapter() {
        try {
            adapter = createAdapter()?.apply {
                val defaultInputDate = ReaderManagerInstance.getInstance().applicationContext.resources.getString(
                    R.string.ps_dateFormat_editions_input
                )
                val secondaryInputDate = ReaderManagerInstance.getInstance().applicationContext.resources.getString(
                    R.string.ps_dateFormat_editions_inputSecond
                )
                // A non-null override of getOutputDateFormat takes priority over the resource
                // output format.
                val defaultOutputDate = getOutputDateFormat()
                        ?: ReaderManagerInstance.getInstance().applicationContext.resources.getString(
                            R.string.ps_dateFormat_editions_output
                        )

                setDateFormats(
                    defaultInputDate,
                    secondaryInputDate,
                    defaultOutputDate
                )
            }

            // Deferred with post. The adapter field is read when the runnable runs, so a change
            // made before then is the one attached.
            recyclerView?.post {
                recyclerView?.adapter = adapter
            }

        } catch (ex: Throwable) {
            NewsstandManager.logException(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    "NewsstandFragment"
                ).apply { setInternalException(ex) }
            )
        }
    }

    /**
     * Returning null keeps the output format from resources. Subclasses override this to use their
     * own.
     */
    open fun getOutputDateFormat(): String? {
        return null
    }

    /**
     * Unlike the other publication fragment, this is open, so subclasses can add view setup after
     * the recycler is ready.
     */
    override fun setupViews(view: View?) {
        super.setupViews(view)
        try {
            setupRecycler(view, useGrid)
        } catch (ex: Throwable) {
            NewsstandManager.logException(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    "NewsstandFragment"
                ).apply { setInternalException(ex) })
        }
    }

    /**
     * Waits 1500 ms, posted on refreshLayout, before jumping to item 0. Nothing happens if
     * refreshLayout is null.
     */
    fun scrollToTopDelayed() {
        try {
            refreshLayout?.postDelayed({
                recyclerView?.scrollToPosition(0)
            }, 1500)
        } catch (ex: Throwable) {
            NewsstandManager.logException(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    "NewsstandFragment"
                ).apply { setInternalException(ex) })
        }
    }

    /**
     * Same message choice as the other publication fragment: not connected when offline, otherwise
     * downloads disabled. The OK action only dismisses.
     */
    fun showDownloadSnackbar() {
        try {
            val token =
                if (!NetworkUtils.isNetworkAvailable(context)) R.string.error_download_notConnected else R.string.error_download_disabled
            Snackbar.make(mRootView, getString(token), Snackbar.LENGTH_LONG).apply {
                setAction(
                    context.getText(android.R.string.ok)
                ) {
                    dismiss()
                }
            }.show()
        } catch (ex: Throwable) {
            NewsstandManager.logException(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    "NewsstandFragment"
                ).apply { setInternalException(ex) })
        }
    }

}
