/*
 * Shows a publication's editions in a grid and opens a tapped edition in the reader. The
 * publication id comes from the launch intent in doPostOnCreate. Each resume enables this activity
 * as an action observer and calls loadArchive, which asks the content manager for the publication
 * on selectedDate through a ContentListener. setEditions merges an incoming list into editions and
 * posts an ActivityRunnable, while refreshArchive builds the ArchiveAdapter on first use, hands it
 * editions and sizes the grid. Observer registration follows the lifecycle: added in
 * setupComponents, enabled on resume, disabled on pause and removed on destroy.
 */
package com.sollario.readerui.activity

import listeners.CancelButtonListener
import listeners.SnackbarActionListener
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.res.Configuration
import android.content.res.Resources
import android.text.TextUtils
import android.util.ArrayMap
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.DatePicker
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.sollario.psreadersdk.activity.archive.DatePickerChangeListener
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.activity.CustomToolbarActivity
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.action.IActionListener
import com.sollario.reader_sdk.component.content.ContentOptions
import com.sollario.reader_sdk.component.embedding.ArchiveEmbeddingFactory
import com.sollario.reader_sdk.component.navigation.PSNavigationBarView
import com.sollario.reader_sdk.component.`object`.config.IConfigNavigationBar
import com.sollario.reader_sdk.component.`object`.config.PSConfigGenericViewSettings
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.reader_sdk.util.PSUtils
import com.sollario.readerui.component.NewsstandManager
import com.sollario.readerui.component.adapter.ArchiveAdapter
import com.sollario.readerui.widget.PSItemOffsetDecoration
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R
import app.views.ArchiveCallbacks
import handlers.ActivityRunnable
import handlers.DatePickerDialogListener
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Locale

/**
 * Open so it can be subclassed; as an IActionListener it receives close, custom-view and
 * not-supported actions through handleAction while enabled as an observer.
 */
open class PSArchiveActivity : CustomToolbarActivity(), IActionListener {

    /**
     * Read from the "publicationGuid" intent extra and overwritten by every loadArchive call; may
     * stay null if the intent has no extras.
     */
    @JvmField
    var publicationGuid: String?=null
    @JvmField
    var recyclerView: RecyclerView? = null
    /**
     * The list shown by the adapter; openEdition indexes into it by adapter position, so its order
     * must match what the adapter was last given.
     */
    @JvmField
    var editions: MutableList<ReaderEdition>? = null
    @JvmField
    var archiveAdapter: ArchiveAdapter? = null

    /**
     * Captured once when the activity is created and never reset here, so "today" in
     * setDateToToday and the date picker's start values are the creation-time date.
     */
    @JvmField
    val calendar: Calendar = Calendar.getInstance()
    @JvmField
    var datePickerDialog: AlertDialog? = null
    @JvmField
    var datePicker: DatePicker? = null
    /**
     * -1 marks that no year, month or day has been chosen yet; the same applies to the next two
     * fields.
     */
    @JvmField
    var selectedYear = -1
    @JvmField
    var selectedMonth = -1
    @JvmField
    var selectedDay = -1
    /**
     * Stored as "dd/MM/yy" text and passed as ContentOptions.date; when null or empty, loadArchive
     * fills it with today before querying.
     */
    @JvmField
    var selectedDate: String? = null

    override fun getConfigFooterNavBar(): IConfigNavigationBar? {
        return config.archive.footer
    }

    override fun getConfigHeaderNavBar(): IConfigNavigationBar {
        return config.archive.header
    }

    override fun getConfigSettings(): PSConfigGenericViewSettings? {
        return config.archive.settings
    }

    override fun doPostOnCreate(isOnline:Boolean){
        super.doPostOnCreate(isOnline)
        if (intent!=null){
            val bundle = intent.extras
            if (bundle != null) {
                publicationGuid = bundle.getString("publicationGuid")
            }
        }
    }

    override fun doPostOnResume(isOnline: Boolean) {
        super.doPostOnResume(isOnline)
        try {
            ReaderManagerInstance.getInstance()?.actionManager?.enableObserver(this)
            // Reloads on every resume, not just the first, so returning to the screen re-queries
            // the publication for the current selectedDate.
            loadArchive(publicationGuid)
        } catch (t:Exception){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION   , TAG).apply { setInternalException(t) })
        }
    }

    override fun getLayout(): Int {
        return R.layout.ps_activity_archive
    }

    /**
     * Does nothing until refreshArchive has created the adapter, because the layout manager is
     * only replaced together with a full rebind.
     */
    fun updateGridColumns() {
        try {
            if (archiveAdapter!= null){
                // A missing config or column count gives 0, and any non-positive value falls back
                // to the archive_horizontal_count resource; for example, columns 3 gives a
                // 3-column grid, while 0 or -2 uses the resource.
                var columns = config?.archive?.settings?.columns?:0
                columns = if (columns>0) columns else 0
                val gridColCount = if(columns>0) columns else resources.getInteger(R.integer.archive_horizontal_count)
                // A new GridLayoutManager is installed on each call, which is how a rotation picks
                // up a different resource column count.
                recyclerView?.layoutManager = GridLayoutManager(this, gridColCount)
                archiveAdapter?.notifyDataSetChanged()
            }
        } catch (ex: Resources.NotFoundException) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION   , TAG).apply { setInternalException(ex) })
        }
    }

    override fun loadContent() {
        try {
            // Reports loaded(false) straight away without fetching anything; the archive itself is
            // fetched by loadArchive.
            mContentLoadCallback?.loaded(false)
        } catch (t:Throwable){
            NewsstandManager.reportError(ContentException(ContentException.Reason.EXCEPTION   , TAG).apply { setInternalException(t) })
        }
    }

    /**
     * The adapter is created once and reused; later calls only push the current editions and
     * recompute the columns.
     */
    fun refreshArchive() {
        try {
            val callbacks: ArchiveCallbacks = ArchiveCallbacks(this, 11)
            if (archiveAdapter == null) {
                archiveAdapter = ArchiveAdapter(callbacks = callbacks,embeddingItemFactory = ArchiveEmbeddingFactory(6))
                recyclerView?.adapter = archiveAdapter
            }
            archiveAdapter?.setItems(editions)
            updateGridColumns()
            // Signals the load callback after the items are bound, mirroring loadContent.
            mContentLoadCallback?.loaded(false)
        } catch (t:Throwable){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION   , TAG).apply { setInternalException(t) })
        }
    }

    fun loadArchive(publicationGuid: String?) {
        try {
            this.publicationGuid = publicationGuid
            // The progress bar stays up until setEditions finds no editions or onContentLoaded
            // hides it.
            showProgressBar()
            val contentListener: ContentListener = ContentListener(this)
            // Defaulting only when empty keeps a date the user picked across reloads.
            if (TextUtils.isEmpty(selectedDate)) {
                setDateToToday()
            }
            val options = ContentOptions()
            options.uniqueId = publicationGuid
            // Requests only downloaded content for this publication id and date.
            options.downloaded = true
            options.date = selectedDate
            ReaderManagerInstance.getInstance()?.contentManager?.getPublication(options,contentListener)
        }catch (t:Throwable){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION   , TAG).apply { setInternalException(t) })
        }
    }

    fun showNotConnectedSnackbar() {
        try {
            // Anchored to mContentView with an OK action that dismisses through
            // SnackbarActionListener.
            val snackbar = Snackbar.make(mContentView, this.getString(R.string.error_access_notConnected), Snackbar.LENGTH_LONG)
            snackbar.setAction(snackbar.context.getText(android.R.string.ok), SnackbarActionListener(snackbar, 2))
            snackbar.show()
        } catch (t:Throwable){
            NewsstandManager.reportError(ContentException(ContentException.Reason.EXCEPTION   , "NewsstandFragment",t))
        }
    }

    @SuppressLint("InflateParams")
    fun showDatePicker(view: View) {
        // Values come from the creation-time calendar, and init runs only while the dialog is
        // first built; later calls reshow the cached dialog with whatever the picker last held.
        val cal = calendar
        try {
            if (datePickerDialog == null) {
                val builder = AlertDialog.Builder(view.context)
                // The picker is inflated once and kept, so the dialog and picker survive between
                // openings.
                if (datePicker == null) {
                    val inflater = view.context
                            .getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    datePicker = inflater.inflate(R.layout.dialog_datepicker, null) as DatePicker
                }
                datePicker?.init(cal[Calendar.YEAR], cal[Calendar.MONTH], cal[Calendar.DAY_OF_MONTH], DatePickerChangeListener(this, 1))
                // Dates after the current moment cannot be chosen.
                datePicker?.maxDate = System.currentTimeMillis()
                // Hide the platform day spinner so only month and year are picked
                val dayPicker: View? = datePicker?.findViewById(Resources.getSystem().getIdentifier("day", "id", "android"))
                if (dayPicker != null) {
                    dayPicker.visibility = View.GONE
                }
                builder.setView(datePicker)
                builder.setNegativeButton(getString(R.string.cancel), CancelButtonListener(9))
                // Neutral and positive buttons share DatePickerDialogListener, told apart by the 0
                // and 1 argument.
                builder.setNeutralButton(getString(R.string.clear), DatePickerDialogListener(this, 0))
                builder.setPositiveButton(getString(R.string.ok), DatePickerDialogListener(this, 1))
                datePickerDialog = builder.create()
            }
            datePickerDialog?.show()
        } catch (t:Exception){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION   , TAG).apply { setInternalException(t) })
        }
    }

    /**
     * Merges by equality instead of replacing, so unchanged editions keep their objects. Note that
     * the caller's list is changed: matches are removed from it.
     */
    fun setEditions(editionsList: MutableList<ReaderEdition>?) {
        try {
            var editionsList = editionsList
            // If either side is null, editions simply becomes the incoming reference, so passing
            // null clears the archive.
            if (editions == null || editionsList == null) {
                editions = editionsList
            } else if (editions != null && editionsList != null) {
                val addToRemove: MutableList<ReaderEdition> = ArrayList()
                val newEditions = if (editionsList!=null)ArrayMap<Int?, ReaderEdition?>() else null
                // Indexes the incoming editions so that containsValue can test membership by
                // equals.
                for (i in editionsList!!.indices) {
                    newEditions!!.put(i, editionsList!![i])
                }
                var wasChanged = false
                val size = editions?.size?:0
                // Example: existing [A, B, C] and incoming [B, C, D]. B and C match and are
                // dropped from the incoming list, A is queued for removal, leaving only D to add.
                for (i in 0 until size) {
                    val edition = editions?.get(i)
                    if (edition != null) {
                        if (newEditions!!.containsValue(edition)) {
                            editionsList.remove(edition)
                        } else {
                            addToRemove.add(edition)
                        }
                    }
                }
                // Removals happen after the scan so editions is not changed while it is being
                // indexed.
                for (remove in addToRemove) {
                    editions?.remove(remove)
                    wasChanged = true
                }
                for (add in editionsList) {
                    editions?.add(0, add)
                    wasChanged = true
                }
                // Sorting runs only after a real change; then the natural order of ReaderEdition
                // is reversed. Identical lists keep their existing order untouched.
                if (wasChanged) {
                    editions?.sort()
                    editions?.let { Collections.reverse(it) }
                }
            }
            // A non-empty result hands off to ActivityRunnable on the UI handler; an empty or null
            // one ends loading with a toast.
            if (editions != null && editions!!.size > 0) {
                mUiHandler.post(ActivityRunnable(this, 1))
            } else {
                hideProgressBar()
                PSUtils.displayToast(this, "No editions", Toast.LENGTH_LONG)
            }
        } catch (t:Throwable){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION   , TAG).apply { setInternalException(t) })
        }

    }

    //region Configuration Changes/Setup Components
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        try {
            // Posting to the RecyclerView defers the work until the view's queue runs it, after
            // the configuration change has been applied.
            recyclerView?.post(ActivityRunnable(this, 0))
        } catch (t:Throwable){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION   , TAG).apply { setInternalException(t) })
        }
    }

    override fun setupComponents() {
        super.setupComponents()
        try {
            // Registration happens once here; resume and pause only enable and disable it.
            ReaderManagerInstance.getInstance()?.actionManager?.addObserver(this)
        } catch (t:Throwable){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION   , TAG).apply { setInternalException(t) })
        }
    }

    override fun setupHeader(isOnline: Boolean) {
        try {
            // The header bar is looked up only if the base class has not already set it.
            if (mHeaderNavBar == null) {
                mHeaderNavBar = findViewById<PSNavigationBarView>(R.id.navigationBar)
            }
            setupHeaderNavBar(getConfigHeaderNavBar(), false, false)
        } catch (t:Exception){
            NewsstandManager.reportError(ContentException(ContentException.Reason.EXCEPTION   , TAG).apply { setInternalException(t) })
        }
    }

    override fun setupToolbar(isOnline: Boolean) {
        super.setupToolbar(isOnline)
        try {
            setupHeaderNavBar(getConfigHeaderNavBar(), false, isOnline)
            setupFooterNavBar(getConfigFooterNavBar(), false, true)
        } catch (t:Exception){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION   , TAG).apply { setInternalException(t) })
        }

    }

    override fun setupViews() {
        super.setupViews()
        try {
            recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
            recyclerView?.setHasFixedSize(true)
            if (recyclerView != null) {
                // Extra space is added before the first item and after the last, using the two
                // offset dimensions.
                val mHeaderOffset = resources.getDimensionPixelSize(R.dimen.double_offset)
                val mFooterOffset = resources.getDimensionPixelSize(R.dimen.quad_offset)
                val decoration = PSItemOffsetDecoration()
                decoration.headerOffset = mHeaderOffset
                decoration.footerOffset = mFooterOffset
                recyclerView!!.addItemDecoration(decoration)
            }
        } catch (t:Throwable){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION   , TAG).apply { setInternalException(t) })
        }
    }

    fun setDateToToday() {
        try {
            // Formats the stored calendar, not the current clock, with a fixed English locale so
            // the text does not vary with device language.
            val newSelectedDate = SimpleDateFormat("dd/MM/yy", Locale.ENGLISH).format(calendar.time)
            if (!newSelectedDate.equals(selectedDate, true)) {
                selectedDate = newSelectedDate
            }
        } catch (t:Exception){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION   , TAG).apply { setInternalException(t) })
        }
    }

    override fun onContentLoaded() {
        try {
            hideProgressBar()
        } catch (t:Throwable){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION   , TAG).apply { setInternalException(t) })
        }
    }

    //endregion

    //region Action Callback
    override fun onPause() {
        try {
            // Disabled before super.onPause so no action reaches a paused activity.
            ReaderManagerInstance.getInstance()?.actionManager?.disableObserver(this)
        } catch (t:Exception){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION   , TAG).apply { setInternalException(t) })
        }
        super.onPause()

    }

    override fun onDestroy() {
        try {
            // Removed before super.onDestroy so the action manager drops its reference to this
            // activity.
            ReaderManagerInstance.getInstance()?.actionManager?.removeObserver(this)
        } catch (t:Throwable){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION   , TAG).apply { setInternalException(t) })
        }
        super.onDestroy()
    }

    /**
     * Returns true for any non-null action, including names it ignores, and false only for null or
     * when handling throws.
     */
    override fun handleAction(action: Action?): Boolean {
        try {
            if (action != null) {
                val name = action.name
                val params = action.params
                when (name) {
                    Action.ActionName.CLOSE_VIEW -> {
                        onBackPressed()
                        Log.d(TAG, "Action: $name")
                    }
                    // Only a String CUSTOM_VIEW parameter equal to "datePicker", ignoring case,
                    // opens the picker; other custom views are accepted but do nothing.
                    Action.ActionName.OPEN_CUSTOM_VIEW -> if (params != null && params.size > 0) {
                        val custom = params[Action.ActionParam.CUSTOM_VIEW]
                        if (custom is String) {
                            if ("datePicker".equals(custom, ignoreCase = true)) {
                                showDatePicker(mToolbar)
                            }
                        }
                    }
                    Action.ActionName.NOT_SUPPORTED -> ReaderManagerInstance.getInstance()?.actionManager?.handleNotSupported(this, action)
                    else -> {}
                }
                return true
            }
        }catch (t:Throwable){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION   , TAG).apply { setInternalException(t) })
        }
        return false
    }
    //endregion

    fun openEdition(v:View){
        try {
            // The tag holds the adapter position; a non-Int tag does nothing, and an index outside
            // editions throws and is reported below.
            val tag = v.getTag(R.id.tag_metaPosition)
            if (tag is Int) {
                val edition = editions?.get(tag)
                // The reader is loaded only when this screen was opened from the reader or a
                // single reader instance is in use; otherwise the tap has no effect.
                if (mWasLoadedFromReader || ReaderManagerInstance.getInstance()?.useSingleReaderInstance==true){
                    showProgressBar()
                    val options = ContentOptions()
                    // The reader is placed into the reader_fragment_target container, and
                    // AdapterItemClickedListener receives the result of the load.
                    options.layoutId = R.id.reader_fragment_target
                    ReaderManagerInstance.getInstance()?.loadReader(this, edition, options, AdapterItemClickedListener(this))
                }
            }
        } catch (t: Throwable) {
            try {
                ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION   , TAG).apply { setInternalException(t) })
            } catch (ex: Exception) {
                ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION   , TAG).apply { setInternalException(ex) })
            }
        }
    }

    companion object {
        private const val TAG = "PSArchiveActivity"
        const val DEFAULT_VALUE = 0

        @JvmStatic
        fun openEdition(activity: PSArchiveActivity, v: View?) {
            v?.let { activity.openEdition(it) }
        }
    }
}
