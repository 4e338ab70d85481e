/*
 * Hosts a ViewPager of publications with a TabLayout bound to it, and styles the tab bar from
 * colour strings and the reader styling manager. setupViews finds the pager and tab bar, installs
 * the adapter from createPagerAdapter and the two listener classes, links them with
 * setupWithViewPager, then calls initReaderManager and applyStyling. Once the reader manager is
 * ready, restoreSelectedTab reads the index that onSaveInstanceState stored and, on the pager's
 * message queue, reselects it and restyles every tab. Tab backgrounds are built freshly per tab by
 * createTabBackground, and only in dark theme.
 */
package com.sollario.readerui.fragment

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.preferences.ReaderPreferences
import com.sollario.reader_sdk.fragment.BaseFragment
import com.sollario.readerui.component.NewsstandManager
import com.sollario.readerui.component.NewsstandReaderManager
import com.sollario.readerui.component.adapter.PublicationPagerAdapter
import com.sollario.utilities.ColourUtils
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

import status.StatusListener

import java.util.ArrayList

open class MultiPublicationFragment : BaseFragment() {

    /**
     * Colour strings parsed with ColourUtils.parseColour and passed as defaults to the styling
     * manager's getColor; each one is skipped wherever the code finds it null or empty.
     */
    var iconColour: String? = null
    var backgroundColour: String? = null

    var textColour: String? = null
    var secondaryTextColour: String? = null

    var statusListener: StatusListener? = null
    /**
     * When true, tabs get a tinted state-list background, no selection indicator and vertical
     * margins, and selected tab text uses the dark text key.
     */
    var isDarkTheme = false

    var publications: ArrayList<Any?>? = null

    var pager: ViewPager? = null
    var pagerAdapter: PublicationPagerAdapter? = null
    var tabLayout: TabLayout? = null
    /**
     * Index to reselect after a restore, with -1 meaning none. It is persisted under the class's
     * simple name plus "lastSelectedTag", so each subclass keeps its own value.
     */
    var selectedTabIndex = -1

    /**
     * Subclasses override this to supply another adapter. setupViews calls it once, only when the
     * pager exists, before setting it as the pager's adapter.
     */
    open fun createPagerAdapter(): PublicationPagerAdapter {
        return PublicationPagerAdapter(childFragmentManager)
    }

    final override fun getLayout(): Int {
        return R.layout.ps_fragment_multipublication
    }

    /**
     * Runs only when a styling manager exists. The icon colour tints the tab indicator and the
     * background colour is applied to the tab bar, each skipped when its string is empty; text
     * colours are then applied either way. Any throwable is printed and swallowed, so a styling
     * failure never reaches the caller.
     */
    fun applyStyling() {
        try {
            val manager = ReaderManagerInstance.getInstance().stylingManager
            if (manager != null) {
                if (!TextUtils.isEmpty(iconColour)) {
                    val color = manager.getColor("reader_icon_primary", ColourUtils.parseColour(iconColour))
                    if (tabLayout != null) {
                        tabLayout!!.setSelectedTabIndicatorColor(color)
                    }
                }
                if (!TextUtils.isEmpty(backgroundColour)) {
                    val backColor = ColourUtils.parseColour(backgroundColour)
                    manager.applyBackgroundColor(tabLayout, "reader_primary_dark", backColor)
                }
                applyTabTextColors()
            }

        } catch (e: Throwable) {
            e.printStackTrace()
        }

    }

    /**
     * Re-runs initialisation, which restores the saved tab once the manager reports it is ready.
     */
    final override fun onReaderManagerMissing() {
        super.onReaderManagerMissing()
        initReaderManager()
    }

    /**
     * Returns null outside dark theme or on any error, and callers then leave the tab background
     * as it is. In dark theme it loads the state-list drawable, finds the child drawn for
     * state_selected and tints it with the icon colour using SRC_ATOP, so only the selected state
     * takes the colour.
     */
    fun createTabBackground(): Drawable? {
        try {
            if (isDarkTheme) {
                /**
                 * Theme responsive version of...
                 * drawable/ps_tab_button_default.xml
                 */
                val tabDrawable = ResourcesCompat.getDrawable(resources, R.drawable.ps_tab_button_default, null)
                var drawableColor = ColourUtils.parseColour(iconColour)

                val stylingManager = ReaderManagerInstance.getInstance().stylingManager
                if (stylingManager != null) {
                    drawableColor = stylingManager.getColor("reader_icon_primary", drawableColor)
                }
                if (tabDrawable is StateListDrawable) {
                    var tabSelectedDrawable: Drawable? = null
                    // The state lookup methods are public from API 29; below that they are reached
                    // by reflection under the names shown, and a failed lookup throws into the
                    // catch, so null is returned.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val selectedDrawableIndex = tabDrawable.findStateDrawableIndex(intArrayOf(android.R.attr.state_selected))
                        tabSelectedDrawable = tabDrawable.getStateDrawable(selectedDrawableIndex)
                    } else {
                        val findStateDrawableIndexMethod = StateListDrawable::class.java.getMethod("getStateDrawableIndex", IntArray::class.java)
                        val getStateDrawableMethod = StateListDrawable::class.java.getMethod("getStateDrawable", Int::class.javaPrimitiveType)
                        val selectedDrawableIndex = findStateDrawableIndexMethod.invoke(tabDrawable, intArrayOf(android.R.attr.state_selected)) as Int
                        tabSelectedDrawable = getStateDrawableMethod.invoke(tabDrawable, selectedDrawableIndex) as Drawable
                    }
                    if (tabSelectedDrawable != null) {
                        // mutate gives this child its own state, so the colour filter does not
                        // spread to other drawables loaded from the same resource.
                        val unStretched = tabSelectedDrawable.mutate()
                        unStretched?.setColorFilter(PorterDuffColorFilter(drawableColor, PorterDuff.Mode.SRC_ATOP))
                    }
                }

                return tabDrawable
            }
        } catch (e: Throwable) {
            NewsstandManager.reportError(ContentException(ContentException.Reason.EXCEPTION, this::class.java.simpleName, e))
        }

        return null
    }

    /**
     * The callback restores the tab at once when the singleton already exists and is initialised.
     * Otherwise it initialises the singleton with a new NewsstandReaderManager for the host
     * application and restores only if init reports success.
     */
    fun initReaderManager() {
        try {

            val initCallback: (Boolean) -> Unit = { isInitialized ->
                if (isInitialized) {
                    restoreSelectedTab()
                }
            }
            if (ReaderManagerInstance.getInstance() != null &&
                    ReaderManagerInstance.getInstance()!!.isInitialized) {
                initCallback(true)
            } else {
                //Init reader manager
                ReaderManagerInstance.init(NewsstandReaderManager(activity?.application), null) { initCallback(it) }
            }
        } catch (e: Throwable) {
            NewsstandManager.reportError(ContentException(ContentException.Reason.EXCEPTION, this::class.java.simpleName, e))
        }

    }

    /**
     * Depth-first search that returns the view itself if it is a TextView, else the first TextView
     * found in child order, else null for null input, other leaf views or an error. Example: a
     * group holding an ImageView and then a LinearLayout with a TextView returns that nested
     * TextView.
     */
    fun findFirstTextView(view: View?): TextView? {
        try {
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    val textView = findFirstTextView(view.getChildAt(i))
                    // Return the first non-null view found
                    if (textView != null) return textView
                }
            } else if (view is TextView) {
                return view
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, this::class.java.simpleName, e))
        }

        return null
    }

    /**
     * commit writes the preference synchronously, so the index is stored before state saving goes
     * on; restoreSelectedTab reads the same key.
     */
    final override fun onSaveInstanceState(outState: Bundle) {
        ReaderPreferences.getInternalPrefs().edit().putInt(this::class.java.simpleName + "lastSelectedTag", selectedTabIndex).commit()

        super.onSaveInstanceState(outState)
    }

    final override fun setupViews(view: View?) {
        super.setupViews(view)
        try {
            // Find the ViewPager and TabLayout from layout
            if (view != null) {
                // The page-change listener is added before the adapter is set on the pager.
                pager = view.findViewById(R.id.ps_multiGroup_pager) as ViewPager?

                if (pager != null) {
                    pagerAdapter = createPagerAdapter()
                    if (pager != null) {
                        pager!!.addOnPageChangeListener(PageChangeListener())
                    }
                    pager?.adapter = pagerAdapter
                }

                tabLayout = view.findViewById(R.id.ps_multiGroup_tabLayout) as TabLayout?
                if (tabLayout != null) {
                    // TabSelectedListener extends the pager-linked listener class, and tab
                    // selection events also drive the background changes below.
                    tabLayout!!.addOnTabSelectedListener(TabSelectedListener())

                    if (isDarkTheme) {
                        //Remove selector highlight
                        tabLayout?.setSelectedTabIndicator(null)

                        //Add vertical margins to tab bar
                        val params = tabLayout?.layoutParams
                        // Margins are changed only when the layout params are LinearLayout ones;
                        // reassigning layoutParams makes the tab bar lay itself out again.
                        if (params is LinearLayout.LayoutParams) {
                            params.topMargin = resources.getDimensionPixelSize(R.dimen.padding_medium)
                            params.bottomMargin = resources.getDimensionPixelSize(R.dimen.padding_medium)
                        }
                        tabLayout?.layoutParams = params

                    }

                    // Binding the pager builds the tabs from the adapter's pages.
                    tabLayout?.setupWithViewPager(pager)
                }
            }
            // Called after the views are found, because the restore it can trigger posts to the
            // pager and reads the tab layout.
            initReaderManager()
            applyStyling()
        } catch (e: Throwable) {
            NewsstandManager.reportError(ContentException(ContentException.Reason.EXCEPTION, this::class.java.simpleName, e))
        }

    }

    /**
     * Selected text uses the primary colour and unselected text the secondary, which falls back to
     * the primary when secondaryTextColour is empty. Example: textColour set with no secondary
     * gives both getColor calls the same default. A result of 0 for either colour skips the
     * update, and nothing happens at all when textColour is empty.
     */
    fun applyTabTextColors() {
        try {
            val manager = ReaderManagerInstance.getInstance().stylingManager
            if (manager != null) {
                if (!TextUtils.isEmpty(textColour)) {
                    //Selected tab
                    val textPrimary = ColourUtils.parseColour(textColour)
                    //Unselected tab
                    var textSecondary: Int
                    if (!TextUtils.isEmpty(secondaryTextColour)) {
                        textSecondary = ColourUtils.parseColour(secondaryTextColour)
                    } else {
                        textSecondary = textPrimary
                    }
                    var textColor = manager.getColor("reader_text_primary", textSecondary)
                    var selectedTextColor = manager.getColor(if (isDarkTheme)
                        "reader_text_primary_dark"
                    else
                        "reader_text_primary", textPrimary)
                    if (selectedTextColor != 0 && textColor != 0 && tabLayout != null) {
                        tabLayout!!.setTabTextColors(textColor, selectedTextColor)
                    }
                }
            }

        } catch (e: Throwable) {
            e.printStackTrace()
        }

    }

    /**
     * Restyles the tab bar every time the fragment resumes.
     */
    final override fun doOnPostResume(isColdStart: Boolean) {
        super.doOnPostResume(isColdStart)
        applyStyling()
    }

    /**
     * Both listeners pass tabLayout or pager to their super constructors when they are created, so
     * setupViews creates each one after that field is assigned.
     */
    private inner class PageChangeListener : TabLayout.TabLayoutOnPageChangeListener(tabLayout)

    /**
     * onTabSelected records the tab's index (the one onSaveInstanceState keeps) and does not call
     * super, so moving the pager on selection relies on the listener that setupWithViewPager
     * installs; onTabUnselected keeps the super behaviour.
     */
    private inner class TabSelectedListener : TabLayout.ViewPagerOnTabSelectedListener(pager) {
        override fun onTabSelected(tab: TabLayout.Tab) {
            selectedTabIndex = tab.position
            applyTabBackgroundSelection(tab, true)
        }

        override fun onTabUnselected(tab: TabLayout.Tab) {
            super.onTabUnselected(tab)
            applyTabBackgroundSelection(tab, false)
        }

        /**
         * Sets the selected state on the tab's own view (the child at the tab's position in the tab
         * bar's first child), gives tab.view a new background from createTabBackground, and
         * refreshes the tab's view when tab.view contains a TextView. Errors are reported, not thrown.
         */
        private fun applyTabBackgroundSelection(tab: TabLayout.Tab, isSelected: Boolean) {
            try {
                var position = tab.position

                var tabStrip = tabLayout!!.getChildAt(0) as ViewGroup?
                if (tabStrip != null && position >= 0 && position < tabStrip.childCount) {
                    tabStrip = tabStrip.getChildAt(position) as ViewGroup?

                    tabStrip?.isSelected = isSelected

                    val drawable = createTabBackground()
                    if (drawable != null && tab != null) {
                        tab.view.background = drawable
                    }
                }

                if (tabLayout != null && findFirstTextView(tab.view) != null) {
                    tab.setCustomView(tab.customView)
                }
            } catch (e: Throwable) {
                NewsstandManager.reportError(ContentException(ContentException.Reason.EXCEPTION, this::class.java.simpleName, e))
            }

        }
    }

    /**
     * Applies to every tab the same background and TextView steps as the selection listener, then
     * reapplies text colours. restoreSelectedTab calls it, so tabs that were never selected are
     * styled too.
     */
    fun applyTabStyling() {
        try {
            if (tabLayout != null) {
                for (i in 0 until tabLayout!!.tabCount) {
                    val tab = tabLayout!!.getTabAt(i)

                    val drawable = createTabBackground()
                    if (drawable != null && tab != null) {
                        tab.view.background = drawable
                    }
                    if (findFirstTextView(tab?.view) != null && tab != null) {
                        tab.setCustomView(tab.customView)
                    }
                }
            }

            applyTabTextColors()
        } catch (e: Throwable) {
            NewsstandManager.reportError(ContentException(ContentException.Reason.EXCEPTION, this::class.java.simpleName, e))
        }

    }

    /**
     * Reads the persisted index, keeping the current value as the default, then defers the
     * selection to the pager's queue so it runs after work already queued on the UI thread.
     * Scrollable tab bars with tabs select the tab; otherwise the pager page is set directly.
     * Example: a saved 2 with four scrollable tabs selects tab 2. Tab styling runs afterwards in
     * every case.
     */
    open fun restoreSelectedTab() {
        try {
            selectedTabIndex = ReaderPreferences.getInternalPrefs().getInt(this::class.java.simpleName + "lastSelectedTag", selectedTabIndex)
            pager?.post(Runnable {
                if (tabLayout != null && tabLayout!!.tabCount > 0 && tabLayout!!.tabMode == TabLayout.MODE_SCROLLABLE) {
                    if (selectedTabIndex != -1 && tabLayout!!.tabCount >= selectedTabIndex) {
                        tabLayout!!.getTabAt(selectedTabIndex)?.select()
                    }
                } else {
                    if (selectedTabIndex != -1 && pagerAdapter!!.count >= selectedTabIndex) {
                        pager!!.currentItem = selectedTabIndex
                    }
                }
                applyTabStyling()
            })
        } catch (e: Throwable) {
            NewsstandManager.reportError(ContentException(ContentException.Reason.EXCEPTION, this::class.java.simpleName, e))
        }

    }
}
