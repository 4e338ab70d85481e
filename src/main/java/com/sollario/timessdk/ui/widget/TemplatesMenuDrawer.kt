/*
 * Builds a settings side drawer from a Settings config. It has a tab strip and pager for the
 * config's item groups, header and footer toolbars, and a ViewFlipper that slides over to a
 * container where settings sub-pages are stacked as fragments. An action observer registered in
 * init opens a page on OPEN_CUSTOM_MENU and goes back on OPEN_CUSTOM_VIEW. The title stack and
 * fragment stack hold the navigation state those two paths share, and openDrawer resets both along
 * with the flipper. Toolbars are refreshed by resetting each item to its default state, optionally
 * relabelling "ChangeTitle" items with the current title, and pushing the per-position states into
 * the toolbar views. Every method catches Throwable and reports it through
 * ReaderManager.reportError, so no failure propagates to callers.
 */
package com.sollario.timessdk.ui.widget

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.SparseArray
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.sollario.configlib.model.ItemGroup
import com.sollario.configlib.model.Settings
import com.sollario.configlib.model.ToolbarItem
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.action.IActionListener
import com.sollario.reader_sdk.component.menu.PSMenuDrawer
import com.sollario.reader_sdk.component.menu.PSMenuView
import com.sollario.reader_sdk.component.navigation.PSNavigationBarView
import com.sollario.reader_sdk.component.`object`.config.IConfigItem
import com.sollario.reader_sdk.component.`object`.config.IConfigNavigationBar
import com.sollario.reader_sdk.component.`object`.config.PSConfigItemState
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.timessdk.ui.adapter.SettingsPagerAdapter
import com.sollario.timessdk.ui.fragment.reader.menu.SettingsMenuFragment
import com.sollario.utilities.ColourUtils
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R
import java.util.Stack

open class TemplatesMenuDrawer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : PSMenuDrawer(context, attrs) {

    /**
     * Filled by setupViews only when setupMenuView sees a Settings config. Until then they are
     * null, and every use goes through a null check or a safe call.
     */
    open var mToolbarHeader: TemplateNavigationBar? = null
    open var mToolbarFooter: TemplateNavigationBar? = null
    open var mTabStrip: TabLayout? = null
    open var mPager: ViewPager? = null
    open var mAdapter: SettingsPagerAdapter? = null

    /**
     * Fragments are added to this container through its resource id, not through this field.
     */
    open var mDrawerChildContainer: ViewGroup? = null
    /**
     * While child 0 is displayed, no settings page is open. showNextFlipperView moves off child 0,
     * and popFragment or openDrawer return to it.
     */
    open var mDrawerFlipper: ViewFlipper? = null

    open var mActionListener: IActionListener? = null
    open var mHeaderDivider: View? = null
    /**
     * Titles may be null, because a non-String TITLE param is pushed as null. A title is pushed
     * only when TITLE is present, so this stack can be shorter than the fragment stack.
     */
    open var mTitleStack: Stack<String?>? = null
    /**
     * Both stacks are created in init only outside edit mode. In a layout preview they stay null,
     * and the safe calls skip them.
     */
    open var mFragmentStack: Stack<Fragment>? = null

    /**
     * The generic findViewById infers PSMenuView here, so the view with this id must be a
     * PSMenuView or the cast fails at runtime.
     */
    final override fun getMenuView(context: Context): PSMenuView {
        return findViewById(R.id.drawer_container)
    }

    /**
     * Does a depth-first search and returns the first TextView found. Null input, or a ViewGroup
     * with no TextView descendant, gives null. For example, a tab view holding an ImageView and
     * then a TextView returns that TextView.
     */
    fun findTextView(v: View?): TextView? {
        try {
            if (v is ViewGroup) {
                for (i in 0 until v.childCount) {
                    val tv = findTextView(v.getChildAt(i))
                    if (tv != null)
                        return tv
                }
            } else if (v is TextView)
                return v
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    javaClass.simpleName, e))
        }

        return null
    }

    /**
     * super.init runs first. The rest is skipped in edit mode, so a layout preview never touches
     * the reader singletons.
     */
    final override fun init(context: Context) {
        super.init(context)

        try {
            if (!isInEditMode) {
                this.mTitleStack = Stack()
                this.mFragmentStack = Stack()

                // Drawer opens from the end edge
                defaultGravity = Gravity.END

                // Listen for actions that push or pop settings pages
                this.mActionListener = IActionListener { action ->
                    when (action?.name) {
                        // The params map is passed by reference. popFragment may write a TITLE
                        // into it before toolbars read it.
                        Action.ActionName.OPEN_CUSTOM_MENU -> openSettingsFragment(action.params ?: HashMap())
                        Action.ActionName.OPEN_CUSTOM_VIEW -> popFragment(action.params ?: HashMap())
                        else -> {
                        }
                    }
                    false
                }
                // The observer is added, then enabled. onDestroy disables and removes it in the
                // reverse order.
                ReaderManagerInstance.getInstance().getActionManager().addObserver(mActionListener)
                ReaderManagerInstance.getInstance().getActionManager().enableObserver(mActionListener)
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    javaClass.simpleName, e))
        }
    }

    /**
     * With footer items present, the footer is set up with a listener that overrides nothing. With
     * zero items it is hidden instead. A null footer config leaves the toolbar as it was.
     */
    fun setupToolbarFooter() {
        try {
            if (mToolbarFooter != null) {
                if (mConfig?.footer != null) {
                    if (mConfig!!.footer.items.itemCount > 0) {
                        mToolbarFooter?.setup(mConfig?.footer, object : PSNavigationBarView.NavigationBarListener {})
                    } else {
                        // The hide is posted to the view's message queue, so it runs on the UI
                        // thread after the current call rather than immediately. It has its own
                        // catch because the outer one has already exited by then.
                        mToolbarFooter?.post {
                            try {
                                mToolbarFooter?.hideToolbar(true)
                            } catch (e: Throwable) {
                                ReaderManager.reportError(
                                    ContentException(
                                        ContentException.Reason.EXCEPTION,
                                        javaClass.simpleName, e))
                            }
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    javaClass.simpleName, e))
        }
    }

    /**
     * Mirrors setupToolbarFooter for the header bar and its config.
     */
    fun setupToolbarHeader() {
        try {
            if (mToolbarHeader != null) {
                if (mConfig?.header != null) {
                    if (mConfig!!.header.items.itemCount > 0) {
                        mToolbarHeader?.setup(mConfig?.header, object : PSNavigationBarView.NavigationBarListener {})
                    } else {
                        mToolbarHeader?.post {
                            try {
                                mToolbarHeader?.hideToolbar(true)
                            } catch (e: Throwable) {
                                ReaderManager.reportError(
                                    ContentException(
                                        ContentException.Reason.EXCEPTION,
                                        javaClass.simpleName, e))
                            }
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    javaClass.simpleName, e))
        }
    }

    /**
     * Acts only when MEDIA_OBJECT is a ToolbarItem with non-null sub-items; anything else is
     * ignored silently. The order matters. Title and fragment are pushed first. Then toolbars
     * refresh with showWhenPushed true, so "ChangeTitle" items read the new TITLE from params.
     * Only then is the fragment added to the child container and the flipper advanced.
     */
    fun openSettingsFragment(params: HashMap<Action.ActionParam, Any?>) {
        try {
            if (params.containsKey(Action.ActionParam.MEDIA_OBJECT)) {
                val item = params[Action.ActionParam.MEDIA_OBJECT]
                if (item is ToolbarItem && item.items != null) {
                    val fragment = SettingsMenuFragment()
                    fragment.items = item.items

                    if (params.containsKey(Action.ActionParam.TITLE)) {
                        val title = params[Action.ActionParam.TITLE] as? String
                        mTitleStack?.push(title)
                    }
                    mFragmentStack?.push(fragment)

                    refreshToolbars(params, true)

                    // If the host activity is not an AppCompatActivity, this cast throws. The
                    // catch reports it after the stacks and toolbars have already changed.
                    val transaction = (activity as AppCompatActivity).supportFragmentManager.beginTransaction()
                    transaction.add(R.id.drawer_childContainer, fragment)
                    transaction.commit()
                    showNextFlipperView()
                }
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    javaClass.simpleName, e))
        }
    }

    /**
     * Flips only while child 0 is displayed. A second push therefore does not move the flipper
     * again, and deeper pages are added to the same container instead. The page slides in from the
     * right and the root slides out to the left.
     */
    fun showNextFlipperView() {
        try {
            // Show drawer container
            if (mDrawerFlipper?.indexOfChild(mDrawerFlipper?.currentView) == 0) {
                mDrawerFlipper?.setInAnimation(context, com.pdftron.pdf.tools.R.anim.fab_slide_in_from_right)
                mDrawerFlipper?.setOutAnimation(context, com.pdftron.pdf.tools.R.anim.fab_slide_out_to_left)
                mDrawerFlipper?.showNext()
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    javaClass.simpleName, e))
        }
    }

    /**
     * If a page is showing and no TITLE was passed, the current title is dropped and the new top
     * title is written into params for the toolbars. The top fragment is then popped. For example,
     * with fragments [A, B], popping B leaves size 1, so B is removed and A shows again under its
     * title. With [A], popping A leaves 0, so A is removed, toolbars refresh and the flipper slides
     * back to the root.
     */
    fun popFragment(params: HashMap<Action.ActionParam, Any?>) {
        try {
            // Elvis binds tighter than the comparison here, so this reads as (displayedChild ?: 0)
            // > 0. A null flipper counts as 0 and closes the drawer.
            if (mDrawerFlipper?.displayedChild ?: 0 > 0) {
                // Handle the back navigation
                var fragment: Fragment? = null
                if (!params.containsKey(Action.ActionParam.TITLE)) {
                    if (mTitleStack?.isNullOrEmpty() == false){
                        mTitleStack?.pop()
                    }
                    if (mTitleStack?.isNullOrEmpty() == false) {
                        params[Action.ActionParam.TITLE] = mTitleStack?.peek() as Any
                    }
                }

                // Stack.pop throws EmptyStackException on an empty stack; the outer catch reports
                // it.
                fragment = mFragmentStack?.pop()

                if (mFragmentStack?.size ?: 0 > 0) {
                    if (fragment != null) {
                        val transaction =
                            (activity as AppCompatActivity).supportFragmentManager.beginTransaction()
                        transaction.remove(fragment)
                        transaction.commit()
                    }
                    refreshToolbars(params, true)
                } else {
                    fragment?.let { (activity as AppCompatActivity).supportFragmentManager.beginTransaction().remove(it).commit() }
                    refreshToolbars(params, false)

                    mDrawerFlipper?.setInAnimation(context, com.pdftron.pdf.tools.R.anim.fab_slide_in_from_left)
                    mDrawerFlipper?.setOutAnimation(context, com.pdftron.pdf.tools.R.anim.fab_slide_out_to_right)
                    mDrawerFlipper?.showPrevious()
                }
            } else {
                // No settings drawer pages being shown, close drawer
                closeDrawer()
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    javaClass.simpleName, e))
        }
    }

    /**
     * modeSuffix is "ShowWhenPushed" while a page is being opened and empty otherwise, and it is
     * handed down with params. Each bar gets its item states applied before setup runs again for
     * that bar.
     */
    fun refreshToolbars(params: HashMap<Action.ActionParam, Any?>?, showWhenPushed: Boolean) {
        try {
            val modeSuffix = if (showWhenPushed) "ShowWhenPushed" else ""

            applyNavigationBarStates(mConfig?.header, modeSuffix, mToolbarHeader, params)
            setupToolbarHeader()

            applyNavigationBarStates(mConfig?.footer, modeSuffix, mToolbarFooter, params)
            setupToolbarFooter()
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    javaClass.simpleName, e))
        }
    }

    /**
     * Unregistering happens inside try, but super.onDestroy is outside it, so the base teardown
     * runs even if unregistering throws.
     */
    final override fun onDestroy() {
        try {
            ReaderManagerInstance.getInstance().getActionManager().disableObserver(mActionListener)
            ReaderManagerInstance.getInstance().getActionManager().removeObserver(mActionListener)
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    javaClass.simpleName, e))
        }

        super.onDestroy()
    }

    /**
     * Every open starts at the root. The open pages are removed, both stacks are emptied, the
     * flipper is set back to child 0, and toolbars refresh with no params, so no label is
     * overridden. super.openDrawer sits outside the try, so the drawer still opens if the reset
     * fails.
     */
    final override fun openDrawer() {
        try {
            // Clear naviation stack
            mTitleStack?.clear()
            (activity as? AppCompatActivity)?.supportFragmentManager?.beginTransaction()?.let { transaction ->
                mFragmentStack?.forEach { transaction.remove(it) }
                transaction.commit()
            }
            mFragmentStack?.clear()
            mDrawerFlipper?.displayedChild = 0

            // Refresh toolbars
            refreshToolbars(null, false)
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    javaClass.simpleName, e))
        }
        super.openDrawer()
    }

    /* Resets toolbar items to their default state and collects their states by position */
    fun collectToolbarStates(items: List<IConfigItem>?, modeSuffix: String?, params: HashMap<Action.ActionParam, Any?>?): SparseArray<Any>? {
        try {
            if (items != null) {
                // Keys are each item's position in the list as found by indexOf. That uses equals,
                // so equal items would share a key and the later put overwrites the earlier one.
                val states = SparseArray<Any>()
                for (item in items) {
                    // Every item must be a ToolbarItem. Any other type throws, and the whole call
                    // reports the error and returns null.
                    item as ToolbarItem
                    val subItems = item.items
                    // The reset comes first, so the state recorded below is the default set here
                    // (or the title's copy below), not whatever an earlier refresh or tap left behind.
                    item.setCurrentState(PSConfigItemState.ITEM_STATE.DEFAULT)

                    // Only a "ChangeTitle" item shows the TITLE param as its label, in a copy of its
                    // state shown as its custom state. For example, with TITLE "Text size", such an
                    // item at index 1 shows "Text size". Without TITLE, it shows its own label.
                    if (item.action == "ChangeTitle") {
                        if (params?.containsKey(Action.ActionParam.TITLE) == true) {
                            // Override label (text)
                            val title = params[Action.ActionParam.TITLE] as? String
                            item.customState = Gson().fromJson(Gson().toJson(item.currentConfigItemState), PSConfigItemState::class.java)?.also { it.label = title }
                            item.setCurrentState(PSConfigItemState.ITEM_STATE.CUSTOM)
                        }
                    }

                    // Add this item's state at its index
                    states.put(items.indexOf(item), item.currentState)

                    if (!subItems.isNullOrEmpty()) {
                        // Drill through any sub menu items
                        collectToolbarStates(subItems, modeSuffix, params)
                    }
                }
                // An empty item list returns an empty array, which applyNavigationBarStates treats
                // as nothing to apply.
                return states
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    javaClass.simpleName, e))
        }
        return null
    }

    /* Updates the menu based from given collected state */
    fun applyNavigationBarStates(bar: IConfigNavigationBar?, modeSuffix: String?, toolbarView: TemplateNavigationBar?, params: HashMap<Action.ActionParam, Any?>?) {
        try {
            // A null bar, or one whose items report a count of zero, leaves the toolbar view
            // untouched.
            val items = bar?.getItems()
            if (items != null && items.itemCount > 0) {
                // Handle the left item collection and state application
                var states = collectToolbarStates(items.left, modeSuffix, params)
                if (states != null && states.size() != 0) {
                    toolbarView?.updateLeftStates(states)
                }

                // Handle the middle item collection and state application
                states = collectToolbarStates(items.middle, modeSuffix, params)
                if (states != null && states.size() != 0) {
                    toolbarView?.updateMiddleStates(states)
                }

                // Handle the right item collection and state application
                states = collectToolbarStates(items.right, modeSuffix, params)
                if (states != null && states.size() != 0) {
                    toolbarView?.updateRightStates(states)
                }
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    javaClass.simpleName, e))
        }
    }

    final override fun setupListViews() {
        // Not needed
    }

    /**
     * super.setupMenuView runs first. Only a Settings config builds anything. setupViews must come
     * before the tab, pager and toolbar setup, because those read the fields it fills. The
     * toolbars are set up even when there are no item groups.
     */
    override fun setupMenuView(context: Context?) {
        super.setupMenuView(context)
        try {
            if (mConfig != null && mConfig is Settings) {
                setupViews(context)
                val itemGroups = (mConfig as Settings).itemGroups
                if (itemGroups != null && itemGroups.isNotEmpty()) {
                    setupTabStrip(itemGroups)
                    setupPager(itemGroups)
                }

                // Set up the header and footer toolbars
                setupToolbarHeader()
                setupToolbarFooter()
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    javaClass.simpleName, e))
        }
    }

    open fun setupPager(itemGroups: List<ItemGroup>?) {
        try {
            if (itemGroups != null && itemGroups.isNotEmpty()) {
                // If the activity is not an AppCompatActivity, the adapter becomes null and the
                // pager is given a null adapter.
                this.mAdapter = (activity as? AppCompatActivity)?.supportFragmentManager?.let { SettingsPagerAdapter(it) }
                mAdapter?.itemGroups = itemGroups
                // An anonymous listener that overrides nothing, so only the interface's own
                // defaults apply.
                mAdapter?.listener = object : SettingsPagerAdapter.MenuRecyclerListener {}
                mPager?.adapter = mAdapter
                mTabStrip?.setupWithViewPager(mPager)
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    javaClass.simpleName, e))
        }
    }

    open fun setupTabStrip(itemGroups: List<ItemGroup>?) {
        try {
            // The strip is visible only with two or more groups. A single group, or none, hides it
            // with GONE. Visibility is written only when it actually changes.
            if (itemGroups != null && itemGroups.isNotEmpty() && itemGroups.size > 1) {
                if (mTabStrip?.visibility != View.VISIBLE) {
                    mTabStrip?.visibility = View.VISIBLE
                }
            } else if (mTabStrip?.visibility != View.GONE) {
                mTabStrip?.visibility = View.GONE
            }

            // A new listener is added on each call, so calling setupTabStrip twice registers two.
            mTabStrip?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab?) {

                }

                // The selected label is made bold. A SHOWN_VIEW action goes out only while the
                // drawer is open, so tab changes made while it is closed are not reported.
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    val tv = findTextView(tab?.view)
                    tv?.setTypeface(null, Typeface.BOLD)

                    try {
                        //do not send notifications if drawer is currently closed
                        if(isDrawerOpen()) {
                            // Send action notification to any registered observers
                            val action = Action(
                                    Action.ActionName.SHOWN_VIEW,
                                    this@TemplatesMenuDrawer.javaClass.simpleName)
                            SdkManagerInstance.sdkManager?.readerManager?.getActionManager()
                                    ?.addDefaultParams(action)

                            // Grab tab text and include it in action
                            val activeTab = mTabStrip?.getTabAt(mTabStrip?.selectedTabPosition ?: 0)
                            if (activeTab != null && activeTab.text != null) {
                                action.addParam(Action.ActionParam.CUSTOM_VIEW, activeTab.text)
                            }

                            SdkManagerInstance.sdkManager?.readerManager?.getActionManager()
                                    ?.notify(action)
                        }
                    } catch (e: Throwable) {
                        ReaderManager.reportError(
                                ContentException(
                                        ContentException.Reason.EXCEPTION,
                                        this@TemplatesMenuDrawer.javaClass.simpleName, e))
                    }
                }

                // Puts the deselected tab's label back to normal weight.
                override fun onTabUnselected(tab: TabLayout.Tab?) {
                    val tv = findTextView(tab?.view)
                    tv?.setTypeface(null, Typeface.NORMAL)
                }
            })

            // Attempt to apply brand primary colour to tab indicator
            val primaryBrandingColour = SdkManagerInstance.sdkManager?.configModel?.app?.theme?.primaryColour
            val tabIndicatorColour = ColourUtils.parseColour(primaryBrandingColour)
            // mutate() gives this drawable its own state, so the SRC_ATOP tint below does not
            // spread to other users of the same drawable resource.
            val tabIndicator = context.getDrawable(R.drawable.custom_tab_indicator)?.mutate()
            tabIndicator?.colorFilter = PorterDuffColorFilter(
                tabIndicatorColour,
                PorterDuff.Mode.SRC_ATOP)
            mTabStrip?.setSelectedTabIndicator(tabIndicator)

            // Attempt to apply brand secondary text colour to tabs
            val secondaryBrandingColour = SdkManagerInstance.sdkManager?.configModel?.app?.theme?.secondaryColour
            val defaultTabTextColour = ColourUtils.parseColour(secondaryBrandingColour)
            val stylingManager = ReaderManagerInstance.getInstance().getStylingManager()
            // The selected colour comes from the "reader_text_secondary" styling key, with the
            // brand secondary colour as the default. Black is used if there is no styling manager.
            // The deselected colour uses "reader_text_primary", or black.
            val tabTextColourSelected = stylingManager?.getColor("reader_text_secondary", defaultTabTextColour)
                ?: Color.BLACK
            val tabTextColourDeSelected = ReaderManagerInstance.getInstance().getStylingManager()?.getColor("reader_text_primary")
                ?: Color.BLACK
            mTabStrip?.setTabTextColors(tabTextColourDeSelected, tabTextColourSelected)
            ReaderManagerInstance.getInstance().getStylingManager()?.applyBackgroundColor(mTabStrip, "reader_primary")
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    javaClass.simpleName, e))
        }
    }

    /**
     * Binds every field by id. A missing id leaves that field null, and later code then skips it
     * through safe calls.
     */
    open fun setupViews(context: Context?) {
        try {
            // Init the views
            mToolbarHeader = findViewById(R.id.drawer_toolbar_header)
            mToolbarFooter = findViewById(R.id.drawer_toolbar_footer)
            mTabStrip = findViewById(R.id.drawer_itemGroups)
            mPager = findViewById(R.id.drawer_pager)
            mDrawerChildContainer = findViewById(R.id.drawer_childContainer)
            mDrawerFlipper = findViewById(R.id.drawer_viewFlipper)
            mHeaderDivider = findViewById(R.id.divider)

            // The boolean resource decides the divider. INVISIBLE hides it but keeps its layout
            // space, unlike GONE.
            if (resources.getBoolean(R.bool.flag_settings_showDividers)) {
                // Dividers are enabled so show
                mHeaderDivider?.visibility = View.VISIBLE
            } else {
                // Dividers are disabled so hide
                mHeaderDivider?.visibility = View.INVISIBLE
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    javaClass.simpleName, e))
        }
    }
}
