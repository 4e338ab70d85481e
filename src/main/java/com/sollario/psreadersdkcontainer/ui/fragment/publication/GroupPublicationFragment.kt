/*
 * Shows a publication group's editions as a deduplicated list or grid, and opens a chosen edition
 * in a new holder activity. The hosting ReplicaPublicationGroup supplies refreshListener, so a
 * refresh request is passed up to the host instead of being handled here. getGroupItems gathers
 * the primary, regular and extra editions from the newsstand manager's publicationGroup and keeps
 * only the first item for each publicationId. showEmptyState and showContent always switch the
 * contentFlipper child and the no-content view together. Most overrides catch every Throwable and
 * then either report a ContentException or print the trace, so those failures stay inside the
 * fragment.
 */
package com.sollario.psreadersdkcontainer.ui.fragment.publication

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ViewFlipper
import androidx.recyclerview.widget.GridLayoutManager
import com.sollario.psreadersdk.widget.ItemOffsetDecoration
import com.sollario.psreadersdkcontainer.adapter.GroupArchiveAdapter
import com.sollario.reader_sdk.activity.FragmentHolderActivity
import com.sollario.reader_sdk.component.embedding.ArchiveEmbeddingFactory
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.readerui.component.NewsstandManager
import com.sollario.readerui.component.adapter.BasicContentAdapter
import com.sollario.readerui.fragment.RecycledPublicationFragment
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R
import listeners.PageRunnable
import callbacks.GroupCallbacks

internal class GroupPublicationFragment : RecycledPublicationFragment() {
    /**
     * Looked up in setupViews and null until then; the show methods skip it while it is null.
     */
    var noContentView: ViewGroup? = null
    var contentFlipper: ViewFlipper? = null
    /**
     * Set by ReplicaPublicationGroup to its refreshGroupData; until it is set, refreshContent does
     * nothing.
     */
    var refreshListener: PageRunnable? = null

    override fun refreshContent() {
        refreshListener?.run()
    }

    override fun createAdapter(): BasicContentAdapter? {
        try {
            // Grid mode picks the grid item and loading layouts, and list mode picks the list
            // ones.
            val itemRes = if (useGrid) R.layout.ps_item_grid_archive_noshadow else R.layout.ps_item_archive_noshadow
            val itemResLdg = if (useGrid) R.layout.ps_item_grid_archive_loading_noshadow else R.layout.ps_item_archive_loading_noshadow

            val adapter = GroupArchiveAdapter(
                itemRes,
                itemResLdg,
                0,
                0,
                GroupCallbacks(this, 0),
                ArchiveEmbeddingFactory(5),
                null,
            )

            // Gives the adapter a way to re-run this fragment's loadContent.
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

        // Reached only when building the custom adapter threw; the base class's adapter is used
        // instead.
        return super.createAdapter()
    }

    override fun getGroupItems(): List<ReaderEdition> {
        try {
            // The order matters: primary edition first, then editions, then extraEditions, because
            // the dedup below keeps the first item seen for each publicationId.
            val groups = mutableListOf<ReaderEdition>()
            newsstandManager?.publicationGroup?.let {
                it.primaryEdition?.apply { groups.add(this) }
                it.editions?.let { editions ->
                    groups.addAll(editions)
                }
                it.extraEditions?.let { extraEditions ->
                    groups.addAll(extraEditions)
                }
            }

            val setPubIds = mutableSetOf<String?>()
            val noDuplicateGroups = mutableListOf<ReaderEdition>()

            // Set.add returns false for an id already seen. For example, primary A, editions [A,
            // B] and extras [B, C] give [A, B, C]. A null publicationId is kept once, like any
            // other value.
            groups.forEach { readerEdition ->
                if (setPubIds.add(readerEdition.publicationId)) {
                    noDuplicateGroups.add(readerEdition)
                }
            }

            return noDuplicateGroups
        } catch (t: Throwable) {
            val exception = ContentException(
                reason = ContentException.Reason.EXCEPTION,
                moduleName = "NewsstandFragment"
            )
            exception.setInternalException(t)
            NewsstandManager.reportError(exception)
            // On any failure the base class's group items are returned instead.
            return super.getGroupItems()?.filterIsInstance<ReaderEdition>().orEmpty()
        }
    }

    override fun loadEdition(edition: ReaderEdition?) {
        try {
            // A null edition still launches the activity, with null id and name extras.
            val bundle = Bundle()
            bundle.putBoolean("add_back_btn", true)
            bundle.putBoolean("arg_doubletap", false)
            bundle.putBoolean("args_use_grid", true)
            bundle.putString("pub_guid", edition?.publicationId)
            bundle.putString("pub_named", edition?.publicationName)

            val intent = Intent(activity, FragmentHolderActivity::class.java)
            // The holder activity gets the fragment to show as a class-name string plus a title,
            // and the bundle's extras are merged into the same intent.
            intent.putExtra("fragment_class", ReplicaEditionPublication::class.qualifiedName)
            intent.putExtra("fragment_title", edition?.publicationName)
            intent.putExtras(bundle)
            startActivity(intent)
        } catch (t: Throwable) {
            val exception = ContentException(
                reason = ContentException.Reason.EXCEPTION,
                moduleName = "NewsstandFragment"
            )
            exception.setInternalException(t)
            NewsstandManager.reportError(exception)
        }
    }

    /**
     * Ignores the spanSize argument and always asks getSpanSize for 1.
     */
    override fun createSpanSizeLookup(spanSize: Int): GridLayoutManager.SpanSizeLookup {
        return super.createSpanSizeLookup(1)
    }

    override fun showEmptyState() {
        try {
            // Posting queues each change on the view's UI thread, so it runs after this call
            // returns and in order with other posted view work. Child index 0 is the one shown for
            // the empty state.
            contentFlipper?.post {
                contentFlipper?.displayedChild = 0
            }
            noContentView?.post {
                noContentView?.visibility = View.VISIBLE
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    override fun showContent() {
        try {
            contentFlipper?.post {
                // Child index 2 is shown for content, and GONE removes the no-content view from
                // layout.
                contentFlipper?.displayedChild = 2
            }
            noContentView?.post {
                noContentView?.visibility = View.GONE
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    override fun getLayout(): Int {
        return R.layout.ps_fragment_grouppublication
    }

    override fun setupViews(inflatedView: View?) {
        // The base setup runs first; recyclerView and refreshLayout are read only after it.
        super.setupViews(inflatedView)
        try {
            noContentView = inflatedView?.findViewById(R.id.ps_newsstand_nocontent)
            contentFlipper = inflatedView?.findViewById(R.id.ps_newsstand_contentFlipper)

            recyclerView?.apply {
                // The offset decoration is added only when a context and its resources are
                // available.
                context?.resources?.getDimensionPixelSize(R.dimen.padding_large)?.let { padding ->
                    addItemDecoration(ItemOffsetDecoration(0, padding, true))
                }
            }

            // Starts with the spinner showing; ReplicaPublicationGroup.setLoading changes it
            // later.
            refreshLayout?.isRefreshing = true
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }
}
