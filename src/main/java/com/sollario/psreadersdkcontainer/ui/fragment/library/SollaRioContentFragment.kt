/*
 * Serves as the abstract base for library screens that show content in a grid-based recycler with
 * an empty-state view. setupViews finds the recycler and the no-content views. setupComponents
 * then registers an action observer once and attaches the adapter from createAdapter, a grid
 * layout manager and a single offset decoration. The observer is enabled in doOnPostResume, which
 * also reloads content through loadContent, disabled in onPause, and removed in onDestroy.
 * Subclasses supply the adapter and the loading, and may override onAction and the empty-state
 * texts.
 */
package com.sollario.psreadersdkcontainer.ui.fragment.library

import android.content.res.Configuration
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import listeners.ActionObserver
import com.sollario.psreadersdk.widget.ItemOffsetDecoration
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.`object`.content.PageCollection
import com.sollario.reader_sdk.fragment.BaseFragment
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.utilities.DeviceUtils
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

abstract class SollaRioContentFragment : BaseFragment() {

    /**
     * Keyed by edition guid, so a repeated guid replaces the earlier collection. Nothing in these
     * classes clears it, so entries persist across reloads.
     */
    val editions: HashMap<String, PageCollection?> = HashMap<String, PageCollection?>()
    var contentRecycler: RecyclerView? = null
    var actionObserver: ActionObserver? = null
    var noContentView: View? = null
    var noContentTitle: TextView? = null
    var noContentLabel: TextView? = null
    var noContentIcon: ImageView? = null

    /**
     * Action / Event updates from content
     * @param action actual action
     * @return true - action handled, or part of action is handled.
     */
    open fun onAction(action: Action?): Boolean {
        when(action?.getName()) {
            else -> {}
        }
        return false
    }

    fun addEdition(edition: PageCollection) {
        try {
            // Exceptions from reading the guid or inserting the entry are printed, not thrown, so
            // callers carry on.
            editions.put(edition.getEditionGuid(), edition)
        } catch(t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * The column count depends on orientation and device type: a portrait phone gets 3, a portrait
     * tablet 2, a landscape tablet 3, and a landscape phone 4. A failure returns null.
     */
    fun createLayoutManager(): GridLayoutManager? {
        try {
            val context = getContext()
            var columnsCount = 3
            val orientation = getResources().configuration.orientation
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (DeviceUtils.isTablet(getContext())) {
                    columnsCount = 2
                }
            } else {
                if (DeviceUtils.isTablet(getContext())) {
                    columnsCount = 3
                } else {
                    columnsCount = 4
                }
            }
            return GridLayoutManager(context, columnsCount)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        return null
    }

    open fun updateNoContentViews() {
        try {
            // Each text is posted to its own view, so it is applied from that view's message queue
            // on the UI thread.
            noContentTitle?.post(Runnable{
                noContentTitle?.text = getString(R.string.ps_no_Saved_Title)
            })
            noContentLabel?.post(Runnable {
                noContentLabel?.text = getString(R.string.ps_no_Saved_Label)
            })
            noContentIcon?.post(Runnable {
                noContentIcon?.setImageResource(R.drawable.rs_empty_bookmark_icon)
            })
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    override fun setupViews(view: View?) {
        super.setupViews(view)
        try {
            //Find views
            if (view != null) {
                contentRecycler = view.findViewById(R.id.sollaRio_contentRecycler)
                noContentView = view.findViewById(R.id.sollaRio_noContentAvailable)
                if (noContentView != null) {
                    noContentTitle = noContentView!!.findViewById(R.id.sollaRio_noContentAvailable_title)
                    noContentLabel = noContentView!!.findViewById(R.id.sollaRio_noContentAvailable_label)
                    noContentIcon = noContentView!!.findViewById(R.id.sollaRio_noContentAvailable_icon)
                    // The empty-state views get their texts as soon as they are found, before any
                    // content loads.
                    updateNoContentViews()
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    final override fun setupComponents() {
        super.setupComponents()
        try {
            //If still attached to parent
            if (isAdded()) {
                //Create observers
                if (actionObserver == null) {
                    // The observer is created and registered only when none exists yet, so
                    // repeated setupComponents calls do not add duplicates.
                    actionObserver = ActionObserver(this, 9)
                    SdkManagerInstance.sdkManager?.readerManager?.getActionManager()?.addObserver(actionObserver)
                }
                //Update adapters
                contentRecycler?.setAdapter(createAdapter())
                contentRecycler?.setLayoutManager(createLayoutManager())
                // The decoration is added only to a recycler that has none, so offsets do not
                // stack on repeat setup. padding_large is used for both offsets.
                if (contentRecycler?.getItemDecorationCount() == 0) {
                    contentRecycler
                        ?.getContext()
                        ?.getResources()
                        ?.getDimensionPixelSize(R.dimen.padding_large)
                        ?.let {
                            ItemOffsetDecoration(
                                it, it, true
                            )
                        }?.let {
                            contentRecycler?.addItemDecoration(
                                it
                            )
                        }
                }
                createLayoutManager()
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    abstract fun createAdapter(): RecyclerView.Adapter<*>?

    fun postRecyclerUpdate() {
        // The data-set refresh is posted to the recycler's queue, and the empty state shows while
        // the list is empty. It does nothing when there is no recycler.
        contentRecycler?.post(Runnable{ contentRecycler?.getAdapter()?.notifyDataSetChanged()
            noContentView?.visibility = if ((contentRecycler?.adapter?.itemCount ?: 0) == 0) View.VISIBLE else View.GONE })
    }


    abstract override fun loadContent()

    /**
     * Callback for when fragment is usable at this point, whether from new instance, or sollaRio_library resumed.
     */
    final override fun doOnPostResume(firstResume: Boolean) {
        super.doOnPostResume(firstResume)
        try {
            // The observer disabled in onPause is re-enabled here. Content is then reloaded on
            // every resume, not just the first.
            SdkManagerInstance.sdkManager?.readerManager?.getActionManager()?.enableObserver(actionObserver)
            loadContent()
            updateNoContentViews()
            try {
                if(null != mRootView) {
                    // The background colour is applied in a runnable posted to the root view.
                    mRootView?.post(Runnable {
                        applyBackgroundColor(
                            this
                        )
                    })
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    final override fun onDestroy() {
        try {
            //Release observers
            SdkManagerInstance.sdkManager?.readerManager?.getActionManager()?.removeObserver(actionObserver)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        super.onDestroy()
    }

    final override fun onPause() {
        //Disable action observer
        SdkManagerInstance.sdkManager?.readerManager?.getActionManager()?.disableObserver(actionObserver)
        super.onPause()
    }



    companion object {
        @JvmStatic
        fun applyBackgroundColor(fragment: SollaRioContentFragment) {
            // Applies the "reader_primary" styled background to the fragment's root view, with the
            // fragment background colour resource as the fallback. The !! throws when no
            // application context is available.
            ReaderManagerInstance.getInstance().getStylingManager()?.applyBackgroundColor(
                fragment.mRootView,
                "reader_primary",
                ReaderManagerInstance.getInstance().getApplicationContext()?.getColor(R.color.ps_background_fragment_todaysPaper)!!
            )
        }
    }
}
