/*
 * Hosts one settings screen inside a toolbar activity, chosen by a key passed in the launching
 * intent's extras. doPostOnCreate reads a title and a fragment key from those extras, passes the
 * title to the action bar and hands the key to showFragment. showFragment maps the key to one of
 * four settings fragments and places it in the container view through the support fragment
 * manager. setupToolbar passes the stored title again and tints the navigation icon. Every step
 * catches any Throwable and reports it through NewsstandManager, so a failure is reported instead
 * of ending the activity.
 */
package com.sollario.readerui.activity

import android.graphics.PorterDuff

import com.sollario.reader_sdk.activity.BaseToolbarActivity
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.fragment.BaseFragment
import com.sollario.reader_sdk.fragment.automation.Fragment_Setting_ForceDeleteEditions
import com.sollario.readerui.component.NewsstandManager
import com.sollario.readerui.fragment.SettingsFragment
import com.sollario.readerui.fragment.settings.CacheSettingsFragment
import com.sollario.readerui.fragment.settings.DownloadSettingsFragment
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

class PSContainerActivity : BaseToolbarActivity() {

    /**
     * Read from the ARG_ACTIVITY_TITLE extra and passed to the action bar in both doPostOnCreate
     * and setupToolbar. It stays null when the intent has no extras.
     */
    @JvmField
    var title: String? = null
    /**
     * Set only by showFragment; an unrecognised key leaves it holding its previous value.
     */
    @JvmField
    var currentFragment: BaseFragment? = null

    override fun doPostOnCreate(isRecreated: Boolean) {
        super.doPostOnCreate(isRecreated)
        try {
            val extras = intent.extras
            if (extras != null) {
                title = extras.getString(ARG_ACTIVITY_TITLE)
                supportActionBar?.title = title
                val fragmentSelected = extras.getString(ARG_FRAGMENT_TO_CONTAIN)
                // A missing or empty key skips showFragment, so only the layout and toolbar are
                // shown.
                if (!fragmentSelected.isNullOrEmpty()) {
                    showFragment(fragmentSelected)
                }
            }
        } catch (e: Throwable) {
            NewsstandManager.reportException(ContentException(ContentException.Reason.EXCEPTION, "PSContainerActivity").apply { setInternalException(e) })
        }
    }

    public override fun getLayout(): Int {
        return R.layout.ps_activity_container
    }

    public override fun loadContent() {
        try {
            // Nothing is fetched here. When the content callback is set, it is invoked at once
            // with false.
            mContentLoadCallback?.loaded(false)
        } catch (e: Throwable) {
            NewsstandManager.reportException(ContentException(ContentException.Reason.EXCEPTION, "PSContainerActivity").apply { setInternalException(e) })
        }
    }

    override fun setupToolbar(enableToolbar: Boolean) {
        super.setupToolbar(enableToolbar)
        try {
            supportActionBar?.title = title
            supportActionBar?.setDisplayShowTitleEnabled(true)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            // SRC_ATOP keeps the icon's shape but paints it in ps_defaults_backButton. A null icon
            // skips the tint.
            mToolbar.navigationIcon?.setColorFilter(getColor(R.color.ps_defaults_backButton), PorterDuff.Mode.SRC_ATOP)
        } catch (e: Throwable) {
            NewsstandManager.reportException(ContentException(ContentException.Reason.EXCEPTION, "PSContainerActivity").apply { setInternalException(e) })
        }
    }

    /**
     * Example: "cacheOptions" creates a CacheSettingsFragment, which is placed in
     * ps_container_fragmentTarget with a null tag.
     */
    fun showFragment(fragmentSelected: String) {
        try {
            when (fragmentSelected) {
                FRAGMENT_DOWNLOAD_SETTINGS -> currentFragment = DownloadSettingsFragment()
                FRAGMENT_AUTO_DELETE -> {
                    currentFragment = Fragment_Setting_ForceDeleteEditions()
                }
                FRAGMENT_CACHE_OPTIONS -> {
                    currentFragment = CacheSettingsFragment()
                }
                FRAGMENT_SETTINGS -> currentFragment = SettingsFragment()
            }
            // Nothing is added when no key has ever matched and currentFragment is still null.
            if (currentFragment != null) {
                val ft = supportFragmentManager.beginTransaction()
                ft.replace(R.id.ps_container_fragmentTarget, currentFragment!!, null)
                ft.commit()
            }
        } catch (e: Throwable) {
            NewsstandManager.reportException(ContentException(ContentException.Reason.EXCEPTION, "PSContainerActivity").apply { setInternalException(e) })
        }
    }

    companion object {
        /**
         * Intent extra keys; the FRAGMENT_ values below are the accepted values for
         * ARG_FRAGMENT_TO_CONTAIN.
         */
        @JvmField
        val ARG_ACTIVITY_TITLE = "activityTitle"

        @JvmField
        val ARG_FRAGMENT_TO_CONTAIN = "fragmentToContain"

        @JvmField
        val FRAGMENT_DOWNLOAD_SETTINGS = "downloadOptions"

        @JvmField
        val FRAGMENT_SETTINGS = "settings"

        @JvmField
        val FRAGMENT_AUTO_DELETE = "autoDelete"

        @JvmField
        val FRAGMENT_CACHE_OPTIONS = "cacheOptions"
    }
}
