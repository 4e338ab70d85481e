/*
 * Hosts a tab strip above a content container, restores the tab the user last chose and restyles
 * the tabs from the reader's styling manager and the colour fields set on it. setupViews finds the
 * two views by id and registers a selection listener. setupComponents then selects the remembered
 * tab and calls onTabSelectionChanged, which subclasses override to swap the content. The position
 * is stored under a key built from the runtime class name, in both the saved-state bundle and the
 * internal preferences, so each subclass remembers its own tab. applyStyling runs again after
 * every resume and every selection, so the bold face follows the selected tab.
 */
package com.sollario.psreadersdkcontainer.ui.fragment.tab

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.tabs.TabLayout
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.preferences.ReaderPreferences
import com.sollario.reader_sdk.fragment.BaseFragment
import com.sollario.readerui.component.NewsstandManager
import com.sollario.utilities.ColourUtils
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

/**
 * Base class for SollaRio tabbed content layouts, such as the edition list and the library.
 */
abstract class TabbedContentFragment : BaseFragment() {
    /**
     * Attributes
     */
    var contentTarget: ViewGroup? = null

    /**
     * Stays null until setupViews finds the view. Every use goes through a safe call, so methods
     * that run before then skip the tab work.
     */
    var tabLayout: TabLayout? = null

    /**
     * -1 means no tab has been chosen yet, and setupComponents then skips the explicit select()
     * call.
     */
    var selectedTabPosition = -1// Currently selected tab

    /**
     * Hex colour string for the root and tab backgrounds. When it is null or empty, applyStyling
     * leaves both backgrounds untouched.
     */
    var backgroundColour: String? = null

    /**
     * Fallback for the reader_icon_primary styling colour. It is used for the selection indicator
     * and for the tint of the selected tab background.
     */
    var iconColour: String? = null

    /**
     * Applied to every tab's text view, with the bold style of this face for the selected tab.
     */
    var primaryFont: Typeface? = null

    /**
     * The text colour fields are used only when both are non-empty. The selected one is a fallback
     * for reader_text_primary, and the unselected one is used as given.
     */
    var selectedTabTextColour: String? = null

    var unselectedTabTextColour: String? = null

    /**
     * Apply theme for this fragment
     */
    final override fun doOnPostResume(firstResume: Boolean) {
        // Styling runs after every resume, not only the first, so styling-manager colours are
        // applied again when the user returns. Failures are printed and never stop the resume.
        super.doOnPostResume(firstResume)

        try {
            applyStyling()
        }catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Snag the last tab the user chose to make it the default next time they visit a tabbed layout
        try {
            // Bundle.getInt returns 0 when the key is missing, so a bundle without it points at
            // the first tab rather than keeping -1.
            if (savedInstanceState != null) {
                selectedTabPosition = savedInstanceState.getInt(javaClass.simpleName +
                        "lastSelectedTag")
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }

        super.onCreate(savedInstanceState)
    }

    final override fun onSaveInstanceState(outState: Bundle) {
        // Save the current index
        outState.putInt(javaClass.simpleName + "lastSelectedTag", selectedTabPosition)
        // commit() writes synchronously, so the value is stored before the state save ends.
        // setupComponents reads this preference, and it wins over the bundle value because the
        // bundle value serves only as its default.
        ReaderPreferences.getInternalPrefs().edit().putInt(javaClass.simpleName +
                "lastSelectedTag", selectedTabPosition).commit()

        super.onSaveInstanceState(outState)
    }

    /**
     * Focus the previously chosen tab
     */
    override fun setupComponents() {
        super.setupComponents()

        try {
            // The stored preference takes priority. The value from onCreate, or -1, is used only
            // when nothing has been stored for this class name.
            val lastSelection: Int = ReaderPreferences.getInternalPrefs().getInt(javaClass.simpleName +
                    "lastSelectedTag", selectedTabPosition)

            selectedTabPosition = lastSelection
            if (selectedTabPosition != -1) {
                // getTabAt returns null for an index beyond the current tab count, so a stale
                // position leaves the default selection in place.
                tabLayout?.getTabAt(lastSelection)?.select()
            }

            // Called even when nothing was stored, so subclasses always show content for whichever
            // tab is selected. The call also overwrites selectedTabPosition with the real
            // selection.
            onTabSelectionChanged()
        }catch(t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Collect views
     */
    final override fun setupViews(v: View?) {
        super.setupViews(v)

        // Views
        try {
            if (v != null) {
                // Both ids must exist in the layout the subclass returns. A missing id leaves the
                // field null, and the tab features then do nothing.
                contentTarget = v.findViewById<ViewGroup>(R.id.sollaRio_contentTarget)
                tabLayout = v.findViewById<TabLayout>(R.id.sollaRio_contentSelectorTabs)

                // Listen
                tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                    override fun onTabSelected(tab: TabLayout.Tab?) {
                        // Content is swapped first. Styling then runs again so the newly selected
                        // tab turns bold and the previous one loses the bold style.
                        onTabSelectionChanged()
                        applyStyling()
                    }

                    // No work is needed here, because onTabSelected already restyles every tab,
                    // including the one being left.
                    override fun onTabUnselected(tab: TabLayout.Tab?) {
                    }

                    override fun onTabReselected(tab: TabLayout.Tab?) {
                    }
                })

                // Style
                applyStyling()
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    fun applyStyling() {
        try {
            // Styling manager
            val stylingManager = ReaderManagerInstance.getInstance().stylingManager

            // A null or empty string skips both background calls.
            if (backgroundColour?.isNotEmpty() == true) {
                // Background colour
                val colorInt = ColourUtils.parseColour(backgroundColour)

                // The root and the tab layout get the same key and parsed colour, so both share
                // one background.
                stylingManager?.applyBackgroundColor(mRootView, "reader_primary", colorInt)

                // Background of tab layout
                stylingManager?.applyBackgroundColor(tabLayout, "reader_primary", colorInt)
            }

            tabLayout?.let {
                // Set default selected tab indicator color
                if (iconColour?.isNotEmpty() == true) {
                    // The parsed hex value is passed as the fallback, so a colour configured for
                    // reader_icon_primary in the styling manager takes precedence.
                    val ic: Int? = stylingManager?.getColor("reader_icon_primary",
                            ColourUtils.parseColour(iconColour) )
                    // ic is null only when there is no styling manager, and the indicator then
                    // keeps its current colour.
                    if (ic != null) {
                        it.setSelectedTabIndicatorColor(ic)
                    }
                }

                // Apply scheme-aware tab text colors
                applyTabTextColors()

                // Apply text formatting to all tabs
                val tabCount = it.tabCount
                for (i in 0 until tabCount) {
                    // Every tab's background is replaced with a new drawable from
                    // createTabButtonBackground on each styling pass. A null result leaves the tab
                    // with no background.
                    val tab = it.getTabAt(i)

                    // Set the custom background selector
                    tab?.view?.background = createTabButtonBackground()

                    // The label is the first TextView found depth-first inside the tab's view,
                    // whatever layout the tab uses.
                    val tv = findTextView(tab?.view)
                    if (tv != null) {
                        if (tab?.isSelected == true) {
                            // With a null primaryFont, TextView falls back to the default family
                            // in the requested style.
                            tv.setTypeface(primaryFont, Typeface.BOLD)
                        } else {
                            tv.setTypeface(primaryFont)
                        }
                    }
                }
            }

        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Creates a tab button background whose selected state is tinted with the icon color.
     * Subclasses can override to provide a different background.
     * @return Drawable for the tab button background, or null for transparent
     */
    open fun createTabButtonBackground(): Drawable? {
        try {
            // Get the base tab button drawable (xml)
            // A new drawable is loaded on each call, so each tab gets its own instance.
            val drawable = ResourcesCompat.getDrawable(resources, R.drawable.ps_tab_button_default, null)

            // Get the icon color used to tint the selected state
            var unselectedTint = ColourUtils.parseColour(iconColour)

            val stylingEngine = ReaderManagerInstance.getInstance().stylingManager

            if (stylingEngine != null) {
                // The styling manager's reader_icon_primary colour overrides the hex value, which
                // stays as the fallback. With no manager, the hex value is used as it is.
                unselectedTint = stylingEngine.getColor("reader_icon_primary", unselectedTint)
            }

            // Use the same icon color for the selected state
            val selectedTint = unselectedTint

            if (drawable is StateListDrawable) {
                var mStateDrawableIndexMethod: java.lang.reflect.Method? = null
                var mGetStateDrawableMethod: java.lang.reflect.Method? = null
                // Below API 29 the two lookup methods are reached by reflection. From 29 on, the
                // public findStateDrawableIndex and getStateDrawable are called directly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // calling method by reflection:
                    mStateDrawableIndexMethod = StateListDrawable::class.java.getMethod(
                            "getStateDrawableIndex", IntArray::class.java)
                    mGetStateDrawableMethod = StateListDrawable::class.java.getMethod(
                            "getStateDrawable", Int::class.javaPrimitiveType)
                }

                // Get the selected state drawable (by checking for selected state in the drawable list)
                val stateSelected = intArrayOf(android.R.attr.state_selected)
                var selectedDrawable: Drawable?

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val index = drawable.findStateDrawableIndex(stateSelected)
                    selectedDrawable = drawable.getStateDrawable(index)
                } else {
                    // The !! operators hold because both methods were looked up under the same API
                    // check above. A failed lookup or invoke throws and ends in the catch, which
                    // makes the method return null.
                    val index = mStateDrawableIndexMethod!!.invoke(drawable, stateSelected) as Int
                    selectedDrawable = mGetStateDrawableMethod!!.invoke(drawable, index) as Drawable
                }

                if (selectedDrawable != null) {
                    // mutate() gives this drawable its own state, so the filter does not tint
                    // other drawables loaded from the same resource.
                    val mutableDrawable = selectedDrawable.mutate()
                    // SRC_ATOP paints the tint only over the drawable's opaque pixels, so its
                    // shape is kept.
                    mutableDrawable.colorFilter = PorterDuffColorFilter(selectedTint, PorterDuff.Mode.SRC_ATOP)
                }
            }

            // A drawable that is not a StateListDrawable is returned untinted.
            return drawable

        } catch (t: Throwable) {
            // Fallback to null if theming fails
            NewsstandManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
        }
        // Reached only after an exception. applyStyling then gives the tab a null, transparent
        // background.
        return null
    }

    /**
     * Apply selected and unselected tab text colors from styling engine.
     * Can be overridden by subclasses that need different tab text color logic.
     */
    open fun applyTabTextColors() {
        // Both strings must be set. If either is null or empty, nothing changes and the TabLayout
        // keeps its current text colours.
        try {
            // First try hex colors if set
            if (!selectedTabTextColour.isNullOrEmpty() && !unselectedTabTextColour.isNullOrEmpty()) {
                val stylingManager = ReaderManagerInstance.getInstance().stylingManager

                if (stylingManager != null) {
                    // The unselected colour is used exactly as parsed, while the selected one can
                    // be overridden by reader_text_primary.
                    val unselectedColor = ColourUtils.parseColour(unselectedTabTextColour)
                    val selectedColor = stylingManager.getColor(
                        "reader_text_primary",
                        ColourUtils.parseColour(selectedTabTextColour))

                    // A result of 0 (fully transparent black) counts as missing, so both colours
                    // must be non-zero before any is applied.
                    if (selectedColor != 0 && unselectedColor != 0) {
                        tabLayout?.setTabTextColors(unselectedColor, selectedColor)
                    }
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Handle tab selection change. Saves the selected tab position.
     * Child classes should override this method to swap content when a tab is selected,
     * but must call super.onTabSelectionChanged() to save the selection.
     */
    open fun onTabSelectionChanged() {
        // With no tab layout the position falls back to 0. TabLayout reports -1 when no tab is
        // selected, and that value is stored as it is.
        selectedTabPosition = tabLayout?.selectedTabPosition ?: 0
    }

    /**
     * Recursively digs visually into the view and returns the first text view found
     */
    fun findTextView(target: View?): TextView? {
        try {
            // The ViewGroup branch is tested first. A TextView is not a ViewGroup, so the two
            // branches never overlap.
            if (target is ViewGroup) {
                // If viewgroup, scan child views
                val cc = target.childCount

                for (ii in 0 until cc) {
                    // The search is depth-first in child order: a TextView nested in an earlier
                    // child wins over a direct TextView child later in the list.
                    val ov = findTextView(target.getChildAt(ii))
                    if (ov != null) {
                        return ov
                    }
                }
            } else if (target is TextView) {
                // Found text view
                return target
            }
        }catch(t: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
        }
        // A null target, a view that is neither kind, a subtree without a TextView, or an
        // exception all give null.
        return null
    }
}
