/*
 * Shows a search fragment scoped to one edition and handles actions delivered through the reader's
 * action manager. setupArguments copies the edition id from the intent. doPostOnCreate hands that
 * id to a new SearchFragment, places it in ps_search_fragmentTarget and registers this activity as
 * an observer. The observer is enabled on resume, disabled on pause and removed on destroy, so its
 * state follows the activity lifecycle. Header, footer and settings all come from the search
 * section of the config, and failures are reported through NewsstandManager.
 */
package com.sollario.readerui.activity

import android.text.TextUtils

import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.activity.CustomToolbarActivity
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.action.IActionListener
import com.sollario.reader_sdk.component.`object`.config.IConfigNavigationBar
import com.sollario.reader_sdk.component.`object`.config.PSConfigGenericViewSettings
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.readerui.component.NewsstandManager
import com.sollario.readerui.fragment.SearchFragment
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

class PSSearchActivity : CustomToolbarActivity(), IActionListener {
    @JvmField
    var editionId: String? = null
    override fun doPostOnCreate(isRecreated: Boolean) {
        super.doPostOnCreate(isRecreated)
        try {
            val mFragment = SearchFragment()
            mFragment.editionId = editionId
            val ft = supportFragmentManager.beginTransaction()
            ft.replace(R.id.ps_search_fragmentTarget, mFragment, null)
            ft.commit()
            // getInstance can return null; every call is null-safe, so in that case the activity
            // is simply never registered.
            ReaderManagerInstance.getInstance()
                    ?.actionManager
                    ?.addObserver(this)
        } catch (e: Throwable) {
            NewsstandManager.reportException(ContentException(ContentException.Reason.EXCEPTION, "PS_PSSearchActivity").apply { setInternalException(e) })
        }
    }

    override fun doPostOnResume(isRecreated: Boolean) {
        super.doPostOnResume(isRecreated)
        // Runs on every resume, pairing with disableObserver in onPause.
        ReaderManagerInstance.getInstance()
                ?.actionManager
                ?.enableObserver(this)
    }

    override fun onPause() {
        // Called before super.onPause, so the observer is turned off before the activity finishes
        // pausing.
        ReaderManagerInstance.getInstance()
                ?.actionManager
                ?.disableObserver(this)
        super.onPause()
    }

    override fun onDestroy() {
        // Undoes the addObserver made in doPostOnCreate, so the registration ends with the
        // activity.
        ReaderManagerInstance.getInstance()
                ?.actionManager
                ?.removeObserver(this)
        super.onDestroy()
    }

    override fun getConfigFooterNavBar(): IConfigNavigationBar? = config.search.footer
    override fun getConfigHeaderNavBar(): IConfigNavigationBar = this.config.search.header
    override fun getConfigSettings(): PSConfigGenericViewSettings? = this.config.search.settings
    override fun getLayout(): Int = R.layout.ps_activity_search

    /**
     * Returns true only for CLOSE_VIEW and NOT_SUPPORTED. A null action, any other name, or an
     * Exception raised while handling it all fall through to false. For example, CLOSE_VIEW routes
     * through onBackPressed.
     */
    override fun handleAction(action: Action?): Boolean {
        if (action != null) {
            try {
                when (action.name) {
                    Action.ActionName.CLOSE_VIEW -> {
                        onBackPressed()
                        return true
                    }
                    Action.ActionName.NOT_SUPPORTED -> {
                        // The action goes back to the action manager with this activity attached.
                        // True is returned even when the manager instance is null.
                        ReaderManagerInstance.getInstance()
                                ?.actionManager
                                ?.handleNotSupported(this, action)
                        return true
                    }
                    else -> {}
                }
            } catch (e: Exception) {
                NewsstandManager.reportException(ContentException(ContentException.Reason.EXCEPTION, "PS_PSSearchActivity").apply { setInternalException(e) })
            }
        }
        return false
    }

    public override fun setupArguments() {
        super.setupArguments()
        try {
            intent?.extras?.apply {
                // A missing key yields null; TextUtils.isEmpty also rejects "", so in both cases
                // editionId keeps its earlier value.
                val tmpEditionId = getString(ARG_EDTION_ID, null)
                if (!TextUtils.isEmpty(tmpEditionId)) {
                    editionId = tmpEditionId
                }
            }
        } catch (e: Throwable) {
            NewsstandManager.reportException(ContentException(ContentException.Reason.EXCEPTION, "PS_PSSearchActivity").apply { setInternalException(e) })
        }
    }

    public override fun setupHeader(enableAnimations: Boolean) {
        try {
            // The navigation bar view is looked up only when it has not been assigned yet. It is
            // then configured from the search header config.
            if (mHeaderNavBar == null) {
                mHeaderNavBar = findViewById(R.id.navigationBar)
            }
            setupHeaderNavBar(configHeaderNavBar, false, true)
        } catch (e: Exception) {
            NewsstandManager.reportException(ContentException(ContentException.Reason.EXCEPTION, "PS_PSSearchActivity").apply { setInternalException(e) })
        }
    }

    public override fun loadContent() {
        try {
            // As in the container activity: nothing is loaded here, and the callback, when set,
            // receives false at once.
            mContentLoadCallback?.loaded(false)
        } catch (e: Throwable) {
            NewsstandManager.reportException(ContentException(ContentException.Reason.EXCEPTION, "PS_PSSearchActivity").apply { setInternalException(e) })
        }
    }

    companion object {
        /**
         * Extra key read by setupArguments for the edition id.
         */
        @JvmField
        val ARG_EDTION_ID = "arg_edition_id"
    }
}
