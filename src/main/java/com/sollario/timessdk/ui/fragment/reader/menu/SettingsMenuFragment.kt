/*
 * Shows the reader's settings menu as a vertical RecyclerView above a version label, styled by the
 * shared styling manager. setupViews finds the views, optionally adds a divider, hands the list to
 * menuListener, fills the version label and registers actionObserver. setupComponents then
 * installs the layout manager, a decoration and a SettingsAdapter built from items, and only does
 * so once recyclerView has been found. The lifecycle overrides switch the observer on and off,
 * remove it on destroy and restyle after configuration changes. Failures are reported through
 * ReaderManager.reportError rather than thrown.
 */
package com.sollario.timessdk.ui.fragment.reader.menu

import listeners.ActionObserver
import listeners.PositionClickListener

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.view.View

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.embedding.ArchiveEmbeddingFactory
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.fragment.BaseFragment
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.timessdk.ui.adapter.SettingsAdapter
import com.sollario.timessdk.ui.adapter.SettingsPagerAdapter
import com.sollario.timessdk.ui.widget.SettingsMenuItemDecoration
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

class SettingsMenuFragment : BaseFragment() {
    /**
     * Null until setupViews finds it, so the setup methods that use it do nothing before then.
     */
    private var recyclerView: RecyclerView? = null
    private var versionText: AppCompatTextView? = null

    /**
     * Given the recycler and menuTitle during setupViews, but only if set before that call.
     */
    var menuListener: SettingsPagerAdapter.MenuRecyclerListener? = null

    //region PUBLIC PROPERTIES
    var menuTitle: String? = null
    /**
     * Passed to the adapter only when setupAdapter runs, so items assigned later need another
     * setupAdapter call before they show.
     */
    var items: List<*>? = null
    var settingsAdapter: SettingsAdapter? = null

    /**
     * Created in setupViews and then enabled in onResume, disabled in onPause and removed in
     * onDestroy.
     */
    var actionObserver: ActionObserver? = null
    //endregion

    //region OVERRIDE METHODS
    override fun onConfigurationChanged(newConfig: Configuration)
    {
        //If we updated view styling, reapply
        super.onConfigurationChanged(newConfig)
        try {
            // The root gets "reader_primary" here, while setupComponents gives it
            // "reader_secondary", so after a configuration change the root shows the primary
            // colour.
            SdkManagerInstance.sdkManager?.readerManager?.stylingManager?.applyBackgroundColor(mRootView, "reader_primary")
            SdkManagerInstance.sdkManager?.readerManager?.stylingManager?.applyBackgroundColor(recyclerView, "reader_primary")

            SdkManagerInstance.sdkManager?.readerManager?.stylingManager?.applyTextColor(versionText, "reader_text_primary")
            SdkManagerInstance.sdkManager?.readerManager?.stylingManager?.applyBackgroundColor(versionText, "reader_primary")

            //Add recycler item decoration
            val context = recyclerView?.context
            val resources = context?.resources
            // Stays false when the recycler or its context is missing, and then the decorations
            // are left as they are.
            var showDividers = false
            if (recyclerView != null && context != null && resources != null) {
                showDividers = resources.getBoolean(R.bool.flag_settings_showDividers)
            }

            if (showDividers) {

                //Search and remove current item decor
                recyclerView?.let {

                    // Clears every decoration, including a SettingsMenuItemDecoration added by
                    // setupItemDecoration, so that exactly one divider remains afterwards.
                    while(it.itemDecorationCount > 0) {
                        it.removeItemDecorationAt(0)
                    }
                }

                //Add new item decor
                if ((recyclerView?.itemDecorationCount ?: 0) == 0) {
                    recyclerView?.let {
                        it.addItemDecoration(DividerItemDecoration(it.context, LinearLayoutManager.VERTICAL))
                    }
                }
            }
        }
        catch (t: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
        }
    }

    override fun getLayout(): Int
    {
        return R.layout.fragment_settings_menu
    }

    override fun setupComponents()
    {
        super.setupComponents()
        try {
            // Only the root is styled here; the recycler's own setup below depends on setupViews
            // having found it.
            ReaderManagerInstance.getInstance().stylingManager?.applyBackgroundColor(mRootView, "reader_secondary")
            if (recyclerView != null) {
                //Setup the layout manager
                try {
                    // Vertical and not reversed, which matches the VERTICAL orientation of the
                    // dividers used elsewhere.
                    val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                    recyclerView?.layoutManager = linearLayoutManager
                }
                catch (t: Throwable) {
                    // Has its own catch, so a failure here is reported and the decoration and
                    // adapter are still set up.
                    ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
                }

                //Setup item decoration
                setupItemDecoration()

                //Setup the adapter
                setupAdapter()
            }
        }
        catch (t: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
        }
    }

    override fun setupViews(view: View?)
    {
        super.setupViews(view)
        if (view != null) {
            try {
                SdkManagerInstance.sdkManager?.readerManager?.stylingManager?.applyBackgroundColor(view, "reader_primary")
                // Any view id lookup that fails leaves recyclerView null, and the later calls that
                // use it are then skipped through the null checks.
                recyclerView = view.findViewById(R.id.settings_menu_recycler)

                //Add recycler item decoration
                val context: Context? = view.context
                val resources: Resources? = context?.resources
                val showDividers = run {
                    // A null context or resources falls back to false, so no divider is added.
                    resources?.getBoolean(R.bool.flag_settings_showDividers) ?: false
                }

                if (showDividers) {
                    // Adds a divider only to an undecorated list. With the flag on, this leaves
                    // one decoration, so setupItemDecoration later skips its custom decoration.
                    // With the flag off, that custom decoration is the one that gets added.
                    if ((recyclerView?.itemDecorationCount ?: 0) == 0) {
                        recyclerView?.addItemDecoration(DividerItemDecoration(view.context, LinearLayoutManager.VERTICAL))
                    }
                }

                if (menuListener != null) {
                    //Setup recycler
                    menuListener!!.setupListView(menuTitle, recyclerView)
                }

                //Set version text
                versionText = view.findViewById(R.id.settings_menu_versionText)
                versionText?.let {
                    val versionContext = view.context
                    val versionName = try {
                        // Reads the app's own installed version; flag 0 requests no extra package
                        // details.
                        versionContext.packageManager.getPackageInfo(versionContext.packageName, 0).versionName
                    }
                    catch (e: PackageManager.NameNotFoundException) {
                        // A missing package entry is logged and the label falls back to "1.0"
                        // rather than failing the setup.
                        e.printStackTrace()
                        "1.0"
                    }
                    it.text = "Version $versionName"
                }

                SdkManagerInstance.sdkManager?.readerManager?.stylingManager?.applyTextColor(versionText, "reader_text_primary")
                SdkManagerInstance.sdkManager?.readerManager?.stylingManager?.applyBackgroundColor(versionText, "reader_primary")
                versionText?.setOnClickListener(ArchiveEmbeddingFactory(1))

                // Registered at once with the action manager, but enabled only in onResume.
                actionObserver = ActionObserver(this, 6)
                ReaderManagerInstance.getInstance()?.actionManager?.addObserver(actionObserver)
            }
            catch (t: Throwable) {
                ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            // actionObserver is null if setupViews got no view or failed first, and that null is
            // passed on as it stands.
            ReaderManagerInstance.getInstance()?.actionManager?.enableObserver(actionObserver)
        }
        catch (t: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
        }
    }

    override fun onPause() {
        try {
            // Disabled before super.onPause, the reverse of the order used in onResume.
            ReaderManagerInstance.getInstance()?.actionManager?.disableObserver(actionObserver)
        }
        catch (t: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
        }
        super.onPause()
    }

    override fun onDestroy()
    {
        try {
            // Releases the adapter before the observer is removed and before the base class tears
            // down.
            settingsAdapter?.onAdapterDestroyed()
            ReaderManagerInstance.getInstance()?.actionManager?.removeObserver(actionObserver)
        }
        catch (t: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
        }
        super.onDestroy()
    }
    //endregion

    //region PUBLIC METHODS
    fun setupAdapter() {
        try {
            // Builds a new adapter on each call, so a repeat call replaces the previous adapter on
            // the recycler.
            settingsAdapter = SettingsAdapter()
            settingsAdapter?.setItemClickListener(PositionClickListener(this, 27))
            settingsAdapter?.setItems(items)
            // With recyclerView still null the adapter is built but never attached.
            recyclerView?.adapter = settingsAdapter
        }
        catch (t: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
        }
    }

    fun setupItemDecoration()
    {
        try {
            // Runs only on an undecorated list, so a divider already added by setupViews or
            // onConfigurationChanged takes precedence.
            if (recyclerView != null && recyclerView?.itemDecorationCount == 0) {
                // The top and horizontal margins come from the same library dimension, so the two
                // are always equal.
                val dividerTopMargin = resources.getDimensionPixelSize(com.pdftron.pdf.tools.R.dimen.padding_large)
                val dividerHorizontalMargin = resources.getDimensionPixelSize(com.pdftron.pdf.tools.R.dimen.padding_large)

                val decoration = SettingsMenuItemDecoration(0, dividerHorizontalMargin, false)
                decoration.dividerTopMargin = dividerTopMargin
                recyclerView?.addItemDecoration(decoration)
            }
        }
        catch (t: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
        }
    }

    //endregion
}
