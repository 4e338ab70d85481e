/*
 * Base fragment for publication screens, shown either as a grid or as a lead edition above an
 * archive list. setupArguments copies three display flags from resources into the shared
 * NewsstandManager state, so they must be read before adapters use them. setupViews then finds the
 * scroll container and the lead edition view, and sets up the archive recycler through the
 * overridable setupArchiveContainer. Every step catches and logs its own errors, so one broken
 * view does not stop the others. onDestroy releases the lead edition view before the base
 * teardown.
 */
package com.sollario.readerui.fragment

import android.os.Bundle
import android.view.View
import android.widget.ScrollView

import androidx.annotation.LayoutRes

import com.google.android.material.snackbar.Snackbar
import com.sollario.psreadersdk.widget.ItemOffsetDecoration
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.readerui.component.NewsstandManager
import com.sollario.readerui.widget.AbstractLeadEditionView
import com.sollario.readerui.widget.PSTitledContentRecycler
import com.sollario.utilities.NetworkUtils
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

abstract class AbstractPublicationFragment<EDITION_TYPE, PUBLICATION_TYPE>(
) : UIBaseFragment<EDITION_TYPE, PUBLICATION_TYPE>() {

    var scrollContainer: ScrollView? = null
    var leadEdition: AbstractLeadEditionView? = null
    var archiveContainer: PSTitledContentRecycler? = null

    @LayoutRes
    override fun getLayout(): Int {
        // useGrid selects the simplified layout; otherwise the base layout with a lead edition is
        // used.
        return if (useGrid) R.layout.ps_fragment_simplifiedpublication else R.layout.ps_fragment_basepublication
    }

    final override fun setupArguments(bundle: Bundle?) {
        super.setupArguments(bundle)

        // Skipped when the fragment has no context, in which case the NewsstandManager flags keep
        // whatever values they already had.
        context?.resources?.let {
            NewsstandManager.topCropImages = it.getBoolean(R.bool.ps_newsstand_topCropImages)
            NewsstandManager.useFormatDateInLeadEdition =
                it.getBoolean(R.bool.ps_newsstand_useFormatDateInLeadEdition)
            NewsstandManager.useFormatDateInAdapters =
                it.getBoolean(R.bool.ps_newsstand_useFormatDateInAdapters)
        }
    }

    /**
     * The grid argument goes only to configure. Whether an item decoration is added depends on the
     * useGrid field.
     */
    open fun setupArchiveContainer(view: View?, grid: Boolean) {
        try {
            archiveContainer = view?.findViewById(R.id.ps_newsstand_archiveContainer)

            archiveContainer?.configure(context, grid, null)

            if (useGrid) {
                archiveContainer?.mRecyclerView?.apply {
                    try {
                        // Adds spacing only when the recycler has no decoration yet, so calling
                        // this again doesn't stack the offsets.
                        if (itemDecorationCount == 0) {
                            context?.resources?.getDimensionPixelSize(R.dimen.padding_large)
                                ?.apply {
                                    // The same padding_large pixel value is used for both offsets,
                                    // for example 24 px each way on a device where the dimen
                                    // resolves to 24.
                                    addItemDecoration(
                                        ItemOffsetDecoration(this, this)
                                    )
                                }
                        }
                    } catch (ex: Throwable) {
                        NewsstandManager.logException(
                            ContentException(
                                ContentException.Reason.EXCEPTION,
                                "NewsstandFragment"
                            ).apply { setInternalException(ex) })
                    }
                }
            }
        } catch (ex: Throwable) {
            NewsstandManager.logException(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    "NewsstandFragment"
                ).apply { setInternalException(ex) })
        }
    }

    /**
     * Each lookup has its own try, so a failure finding the scroll container still lets the lead
     * edition and the archive be set up.
     */
    final override fun setupViews(view: View?) {
        super.setupViews(view)
        try {
            try {
                scrollContainer = view?.findViewById(R.id.ps_newsstand_scrollContainer)
            } catch (ex: Throwable) {
                NewsstandManager.logException(
                    ContentException(
                        ContentException.Reason.EXCEPTION,
                        "NewsstandFragment"
                    ).apply { setInternalException(ex) })
            }

            try {
                leadEdition = view?.findViewById(R.id.ps_newsstand_leadEditionContainer)
            } catch (ex: Throwable) {
                NewsstandManager.logException(
                    ContentException(
                        ContentException.Reason.EXCEPTION,
                        "NewsstandFragment"
                    ).apply { setInternalException(ex) })
            }

            setupArchiveContainer(view, useGrid)
        } catch (ex: Throwable) {
            NewsstandManager.logException(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    "NewsstandFragment"
                ).apply { setInternalException(ex) })
        }
    }

    /**
     * Shows a not-connected message when there is no network, and otherwise a downloads-disabled
     * message, as a long snackbar on the root view.
     */
    fun showDownloadSnackbar() {
        try {
            val token =
                if (!NetworkUtils.isNetworkAvailable(context)) R.string.error_download_notConnected else R.string.error_download_disabled
            Snackbar.make(mRootView, getString(token), Snackbar.LENGTH_LONG)
                .apply {
                    setAction(
                        context.getText(android.R.string.ok)
                    ) {
                        // The OK action only dismisses the snackbar.
                        dismiss()
                    }
                }
                .show()
        } catch (ex: Throwable) {
            NewsstandManager.logException(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    "NewsstandFragment"
                ).apply { setInternalException(ex) })
        }
    }

    /**
     * Releases the lead edition view first, while the fragment's state is still in place.
     */
    override fun onDestroy() {
        leadEdition?.release()

        super.onDestroy()
    }
}
