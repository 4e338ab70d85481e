/*
 * A list of saved content, reloaded on every resume: the downloaded editions (a tap opens the
 * edition in the reader) or the bookmarked pages (a tap sends OPEN_SAVED_PAGE to the screen).
 */
package com.sollario.reader_sdk.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.`object`.content.Bookmark
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.EditionPageBookmark
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.callbacks.ArrayCallback
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.util.UiHelper

/**
 * Builds its list view in code and fills it with rows, each pairing a label with a click action.
 * On each resume it asks the reader manager for one of two things, chosen by the flag that
 * newInstance stores. With the flag on, it asks for the editions stored in the database; with it
 * off, it asks for all bookmarks. Either callback turns the results into rows and passes them to
 * show, which swaps the whole list and redraws the adapter. A failure on either path shows an
 * empty list. Without a reader manager, a resume loads nothing and the previous rows stay.
 */
class SavedContentFragment : Fragment() {
    private var recycler: RecyclerView? = null
    /**
     * Replaced as a whole by show and read by RowAdapter by position, so a row's label and its
     * action always come from the same list.
     */
    private var rows: List<Pair<String, () -> Unit>> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = RowAdapter()
            // Kept so that show can reach the adapter; it stays null until the view exists, and
            // show then only swaps the list.
            recycler = this
        }

    override fun onResume() {
        super.onResume()
        // Without the reader manager no request is made, and whatever rows were shown before
        // remain.
        val manager = ReaderManagerInstance.getInstance() ?: return
        // requireArguments throws when no argument bundle was set, so the fragment must be created
        // through newInstance.
        if (requireArguments().getBoolean(ARG_EDITIONS)) {
            manager.contentManager.getEditionListFromDb(null, true, object : IContentManager.IContentListListener<ReaderEdition> {
                // A label is the display name, else the name, else an empty string; the tap opens
                // the edition through UiHelper with the activity current at tap time.
                override fun deliverContent(content: List<ReaderEdition>?) = show(content.orEmpty().map { edition ->
                    (edition.displayName ?: edition.name ?: "") to { UiHelper.openEdition(activity, edition) }
                })

                // A failure clears any rows shown by an earlier resume.
                override fun failed(e: ContentException?) = show(emptyList())
            }, null)
        } else {
            manager.bookmarkManager.getAllBookmarks(object : ArrayCallback<Bookmark?>(this) {
                // Only EditionPageBookmark entries become rows; the label joins collection name
                // and page label with a space and trims, so "Sports" with no page label gives
                // "Sports" rather than "Sports ".
                override fun onSuccess(output: MutableList<Bookmark?>) = show(output.filterIsInstance<EditionPageBookmark>().map { bookmark ->
                    val page = bookmark.templatePage
                    "${bookmark.pageCollection?.name ?: ""} ${bookmark.pageLabel ?: ""}".trim() to {
                        // The manager is looked up when the row is tapped, not when it was loaded;
                        // the edition guid falls back from the page to its collection, and a
                        // missing template name is sent as an empty string.
                        ReaderManagerInstance.getInstance()?.actionManager?.notify(Action(Action.ActionName.OPEN_SAVED_PAGE, TAG)
                            .addParam(Action.ActionParam.EDITION_GUID, page.editionGuid ?: bookmark.pageCollection?.editionGuid)
                            .addParam(Action.ActionParam.PAGE_TYPE, page.originalTemplateName ?: "")
                            .addParam(Action.ActionParam.PAGE_NUM, page.pageNum)
                            .addParam(Action.ActionParam.PAGE_GUID, page.pageId))
                    }
                })

                // Same outcome as a failed edition load: an empty list.
                override fun onFail(t: Throwable?) = show(emptyList())
            })
        }
    }

    private fun show(newRows: List<Pair<String, () -> Unit>>) {
        rows = newRows
        // The whole list is redrawn because the new rows can differ from the old ones in any way.
        recycler?.adapter?.notifyDataSetChanged()
    }

    private inner class RowAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Each row is a plain TextView with 24 px padding and 16 sp text.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            TextView(parent.context).apply { setPadding(24, 24, 24, 24); textSize = 16f }) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TextView).text = rows[position].first
            // The click runs the action of the row at the bound position, looked up in the current
            // list at tap time.
            holder.itemView.setOnClickListener { rows[position].second() }
        }

        override fun getItemCount() = rows.size
    }

    companion object {
        /**
         * Sent as the source of the actions this fragment posts.
         */
        const val TAG = "PS_SavedContentFragment"
        private const val ARG_EDITIONS = "arg_editions"

        @JvmStatic
        fun newInstance(editions: Boolean) = SavedContentFragment().apply {
            arguments = Bundle().apply { putBoolean(ARG_EDITIONS, editions) }
        }
    }
}
