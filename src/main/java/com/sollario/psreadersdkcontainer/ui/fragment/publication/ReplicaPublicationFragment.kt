/*
 * Lists a single publication's archived editions in a RecyclerView, with a date-picker listener
 * attached to the adapter. createAdapter picks the item and loading layouts by useGrid and passes
 * this fragment to both the archive callbacks and the ReplicaDatePickerListener. If building that
 * adapter throws, it falls back to the base adapter. setupViews adds one padding decoration,
 * onConfigurationChanged calls configureAdapter again, and onDestroy detaches the adapter and
 * clears the layout manager.
 */
package com.sollario.psreadersdkcontainer.ui.fragment.publication

import android.content.res.Configuration
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.views.ArchiveCallbacks
import com.sollario.psreadersdk.widget.ItemOffsetDecoration
import com.sollario.psreadersdkcontainer.adapter.ReplicaEditionArchiveAdapter
import com.sollario.reader_sdk.component.embedding.ArchiveEmbeddingFactory
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.readerui.component.NewsstandManager
import com.sollario.readerui.component.adapter.BasicContentAdapter
import com.sollario.readerui.fragment.BasePublicationFragment
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R
import listeners.PageRunnable

internal class ReplicaPublicationFragment : BasePublicationFragment() {
    /**
     * Adds the large-padding offset only when the RecyclerView has no decorations yet, so calling
     * it again after the views are set up again does not stack offsets. Failures are reported as
     * ContentException.
     */
    fun addPaddingDecoration(recycler: RecyclerView) {
        try {
            if (recycler.itemDecorationCount == 0) {
                recycler.context?.resources
                    ?.getDimensionPixelSize(R.dimen.padding_large)?.let { defaultPadding ->
                        recycler.addItemDecoration(
                            ItemOffsetDecoration(
                                defaultPadding,
                                defaultPadding
                            )
                        )
                    }
            }
        } catch (t: Throwable) {
            val exception = ContentException(
                reason = ContentException.Reason.EXCEPTION,
                moduleName = "NewsstandFragment"
            )
            exception.setInternalException(t)
            NewsstandManager.reportError(exception)
        }
    }

    override fun createAdapter(): BasicContentAdapter? {
        try {
            // The four layouts split into regular and zero variants, each with a loading twin. In
            // list mode, the zero slots fall back to the regular list layouts.
            val itemResShd = if (useGrid) R.layout.ps_item_grid_archivezero_noshadow else R.layout.ps_item_archive_noshadow
            val itemRes = if (useGrid) R.layout.ps_item_grid_archive_noshadow    else R.layout.ps_item_archive_noshadow
            val itemResLdg = if (useGrid) R.layout.ps_item_grid_archive_loading_noshadow else R.layout.ps_item_archive_loading_noshadow
            val itemResShdLdg = if (useGrid) R.layout.ps_item_grid_archivezero_loading_noshadow else R.layout.ps_item_archive_loading_noshadow

            val adapter = ReplicaEditionArchiveAdapter(
                itemRes,
                itemResLdg,
                itemResShd,
                itemResShdLdg,
                ArchiveCallbacks(this, 10),
                ArchiveEmbeddingFactory(5),
                ReplicaDatePickerListener(this),
            )

            adapter.reloadListener = PageRunnable { loadContent() }
            return adapter
        } catch (t: Throwable) {
            val exception = ContentException(
                reason = ContentException.Reason.EXCEPTION,
                moduleName = "NewsstandFragment"
            )
            exception.setInternalException(t)
            NewsstandManager.reportError(exception)
        }

        // Reached only after a reported failure above.
        return super.createAdapter()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        try {
            // Runs after super so the base class handles the new configuration first; errors are
            // reported under this class's simple name.
            configureAdapter()
        } catch (t: Throwable) {
            val exception = ContentException(
                reason = ContentException.Reason.EXCEPTION,
                moduleName = javaClass.simpleName
            )
            exception.setInternalException(t)
            NewsstandManager.reportError(exception)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing these after super drops the layout manager reference and detaches the adapter,
        // whose callbacks and date-picker listener both hold this fragment.
        layoutManager = null
        recyclerView?.adapter = null
    }

    override fun setupViews(inflatedView: View?) {
        super.setupViews(inflatedView)

        try {
            recyclerView?.let { recycler ->
                addPaddingDecoration(recycler)
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }
}
