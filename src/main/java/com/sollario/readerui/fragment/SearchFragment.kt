/*
 * Searches the pages of one edition for the text typed into a query field and shows the hits in a
 * two-column grid. setupViews binds the views, and setupComponents builds the adapter, the results
 * listener and the click and keyboard handlers. doPostOnCreate registers an observer on the action
 * manager that resets the search, and onDestroy unregisters it. doSearch hides the keyboard,
 * clears old results and shows the spinner, then either loads the edition named by editionId to
 * get its page collection and searches again, or requests results directly. The results listener
 * hides the spinner and passes the list to showResults, which switches between the results grid
 * and the no-results container.
 */
package com.sollario.readerui.fragment

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.embedding.ArchiveEmbeddingFactory
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.IContent
import com.sollario.reader_sdk.component.`object`.content.PageCollection
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.reader_sdk.fragment.BaseFragment
import com.sollario.readerui.component.NewsstandManager
import com.sollario.readerui.component.adapter.SearchAdapter
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

import java.util.Observer

open class SearchFragment : BaseFragment() {

    /**
     * Null until set from outside or filled in by doSearch after the edition loads; whether it is
     * null decides which branch doSearch takes.
     */
    var pageCollection: PageCollection? = null
    /**
     * Id of the edition to search, passed both when loading the edition and when requesting
     * results.
     */
    var editionId: String? = null
    var searchIcon: View? = null
    var closeIcon: View? = null
    var queryText: EditText? = null
    var resultsView: RecyclerView? = null
    var loadingSpinner: ProgressBar? = null
    var noResultsContainer: ViewGroup? = null
    var adapter: SearchAdapter? = null
    /**
     * Set only in setupComponents, and only when resultsView was found; both the direct search and
     * the edition-load failure path report through it.
     */
    var resultsListener: IContentManager.IContentListListener<IContent>? = null
    /**
     * Kept in a field so onDestroy can remove the same instance from the action manager.
     */
    var actionObserver: Observer? = null
    /**
     * Span count for the GridLayoutManager created in setupComponents.
     */
    val columnCount = 2

    fun hideNoResults() {
        try {
            // The visibility change is posted to the view rather than applied directly, so it
            // lands after work already queued on that view.
            noResultsContainer?.post { noResultsContainer?.visibility = View.GONE }
        } catch (e: Throwable) {
            val xException = ContentException(ContentException.Reason.EXCEPTION, "SearchFragment")
            xException.setInternalException(e)
            NewsstandManager.logError(xException)
        }
    }

    fun clearResults() {
        try {
            // The adapter is emptied at once, while hiding the grid itself is posted.
            adapter?.items = null
            resultsView?.post { resultsView?.visibility = View.GONE }
        } catch (e: Throwable) {
            val xException = ContentException(ContentException.Reason.EXCEPTION, "SearchFragment")
            xException.setInternalException(e)
            NewsstandManager.logError(xException)
        }
    }

    fun showResults(aResults: List<IContent>?) {
        try {
            // Null and empty lists are treated alike: the grid is cleared and the no-results
            // container is shown.
            if (aResults == null || aResults.isEmpty()) {
                // No results
                clearResults()
                showNoResults()
            } else {
                // Hide 'no results' container
                hideNoResults()

                try {
                    resultsView?.post { resultsView?.visibility = View.VISIBLE }
                } catch (e: Throwable) {
                    val xException = ContentException(ContentException.Reason.EXCEPTION, "SearchFragment")
                    xException.setInternalException(e)
                    NewsstandManager.logError(xException)
                }

                // Display results
                adapter?.items = aResults
                // The scroll back to the first result is posted so it applies to the newly set
                // items.
                mUIHandler?.post { resultsView?.scrollToPosition(0) }
            }
        } catch (e: Throwable) {
            val xException = ContentException(ContentException.Reason.EXCEPTION, "SearchFragment")
            xException.setInternalException(e)
            NewsstandManager.logError(xException)
        }
    }

    fun showNoResults() {
        try {
            noResultsContainer?.post { noResultsContainer?.visibility = View.VISIBLE }
        } catch (e: Throwable) {
            val xException = ContentException(ContentException.Reason.EXCEPTION, "SearchFragment")
            xException.setInternalException(e)
            NewsstandManager.logError(xException)
        }
    }

    final override fun doPostOnCreate(isInitialization: Boolean) {
        super.doPostOnCreate(isInitialization)
        try {
            // Reset the search when an action is reported
            actionObserver = Observer { _, _ ->
                clearResults()
                hideLoading()
                queryText?.setText("")
                showNoResults()
            }
            // onDestroy removes the instance stored in actionObserver, so that field must hold the
            // registered observer.
            ReaderManagerInstance.getInstance()?.getActionManager()?.addObserver(actionObserver)
        } catch (e: Throwable) {
            val xException = ContentException(ContentException.Reason.EXCEPTION, "SearchFragment")
            xException.setInternalException(e)
            NewsstandManager.logError(xException)
        }
    }

    final override fun getLayout(): Int {
        return R.layout.ps_fragment_search
    }

    final override fun onDestroy() {
        try {
            ReaderManagerInstance.getInstance()?.getActionManager()?.removeObserver(actionObserver)
        } catch (e: Throwable) {
            val xException = ContentException(ContentException.Reason.EXCEPTION, "SearchFragment")
            xException.setInternalException(e)
            NewsstandManager.logError(xException)
        }
        super.onDestroy()
    }

    final override fun setupComponents() {
        super.setupComponents()
        try {
            if (resultsView != null) {
                // Tapping a result hides the keyboard; the third argument gives the adapter a way
                // to hide the spinner.
                val xAdapter = SearchAdapter(View.OnClickListener {
                    // Hide keyboard
                    val xInputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                    xInputMethodManager?.hideSoftInputFromWindow(queryText?.windowToken, 0)
                }, ArchiveEmbeddingFactory(5), { hideLoading() })
                adapter = xAdapter
                resultsListener = object : IContentManager.IContentListListener<IContent> {
                    override fun deliverContent(aResults: List<IContent>?) {
                        hideLoading()
                        showResults(aResults)
                    }

                    // A failed search is shown the same way as an empty one, with the no-results
                    // container.
                    override fun failed(aException: ContentException?) {
                        hideLoading()
                        showResults(null)
                    }
                }
                xAdapter.prefix = getString(R.string.ps_prefixes_search_page)

                resultsView?.setLayoutManager(GridLayoutManager(activity, columnCount))
                resultsView?.setAdapter(adapter)
            }

            searchIcon?.setOnClickListener { doSearch() }

            // Close returns to the same state as the action observer: empty grid, no spinner,
            // blank query and the no-results container.
            closeIcon?.setOnClickListener {
                clearResults()
                hideLoading()
                queryText?.setText("")
                showNoResults()
            }

            // The keyboard's search action runs doSearch just like the search icon; other editor
            // actions return false so their default handling still applies.
            queryText?.setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    doSearch()
                    true
                } else {
                    false
                }
            })
        } catch (e: Throwable) {
            val xException = ContentException(ContentException.Reason.EXCEPTION, "SearchFragment")
            xException.setInternalException(e)
            NewsstandManager.logError(xException)
        }
    }

    final override fun setupViews(aFragmentView: View?) {
        super.setupViews(aFragmentView)
        // With a null view nothing is bound and the view fields keep whatever they held; the safe
        // calls elsewhere turn null views into no-ops.
        if (aFragmentView != null) {
            try {
                searchIcon = aFragmentView.findViewById(R.id.ps_search_icon)
                closeIcon = aFragmentView.findViewById(R.id.ps_search_closeIcon)
                queryText = aFragmentView.findViewById(R.id.ps_search_queryText)
                resultsView = aFragmentView.findViewById(R.id.ps_search_results)
                loadingSpinner = aFragmentView.findViewById(R.id.ps_search_loadingSpinner)
                noResultsContainer = aFragmentView.findViewById(R.id.ps_search_noResultsContainer)
            } catch (e: Throwable) {
                val xException = ContentException(ContentException.Reason.EXCEPTION, "SearchFragment")
                xException.setInternalException(e)
                NewsstandManager.logError(xException)
            }

        }
    }

    fun doSearch() {
        try {
            val xQuery = queryText?.text?.toString()
            // A null or empty query does nothing, so the spinner and any earlier results stay as
            // they are.
            if (!TextUtils.isEmpty(xQuery)) {
                // Hide keyboard
                val xInputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                xInputMethodManager?.hideSoftInputFromWindow(queryText?.windowToken, 0)

                // Hide 'no results' container
                hideNoResults()
                // Old results are cleared before the spinner shows, so a new search never displays
                // stale hits while it loads.
                clearResults()

                try {
                    loadingSpinner?.post { loadingSpinner?.visibility = View.VISIBLE }
                } catch (e: Throwable) {
                    val xException = ContentException(ContentException.Reason.EXCEPTION, "SearchFragment")
                    xException.setInternalException(e)
                    NewsstandManager.logError(xException)
                }

                // Example: with editionId set and pageCollection null, the first call loads the
                // edition, stores its page collection and calls doSearch again, which takes the
                // other branch and re-reads the query text at that moment.
                if (pageCollection == null) {
                    // Current edition not specified, load the edition first and search it afterwards
                    ReaderManagerInstance.getInstance()?.getContentManager()?.getEdition(editionId, object : IContentManager.IContentListener {
                        override fun deliverContent(aContent: IContent?) {
                            val xPageCollection = (aContent as? ReaderEdition)?.pageCollection
                            if (xPageCollection != null) {
                                pageCollection = xPageCollection
                                doSearch()
                            } else {
                                // An edition without a page collection ends the search with the
                                // no-results container and no retry.
                                hideLoading()
                                showNoResults()
                            }
                        }

                        override fun failed(exception: ContentException?) {
                            hideLoading()
                            // Load failures go through resultsListener so they end in the same
                            // no-results display as a failed search.
                            resultsListener?.failed(exception)
                        }

                        override fun contentDownloadProgress(aTotalProgress: Int) {
                            // Nothing required here.
                        }
                    })
                } else {
                    // Search current page collection
                    ReaderManagerInstance.getInstance().getContentManager().getSearchResults(xQuery, editionId, false, resultsListener)
                }
            }
        } catch (e: Throwable) {
            val xException = ContentException(ContentException.Reason.EXCEPTION, "SearchFragment")
            xException.setInternalException(e)
            NewsstandManager.logError(xException)
        }
    }

    // Hides the loading progressbar
    fun hideLoading() {
        // Posted like the other visibility changes; a null spinner makes this a no-op.
        try {
            loadingSpinner?.post { loadingSpinner?.visibility = View.GONE }
        } catch (e: Throwable) {
            val xException = ContentException(ContentException.Reason.EXCEPTION, "SearchFragment")
            xException.setInternalException(e)
            NewsstandManager.logError(xException)
        }
    }

    companion object
}
