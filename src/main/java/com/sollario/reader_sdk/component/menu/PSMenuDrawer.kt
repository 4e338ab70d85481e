/*
 * The reader's side menu: a drawer whose menu view (getMenuView) slides in from the start edge
 * (defaultGravity).
 * setup gives it the config menu and its helper; openDrawer, closeDrawer and isDrawerOpen act on
 * the menu; a tapped item closes it.
 */
package com.sollario.reader_sdk.component.menu

import com.sollario.reader_sdk.ActionRunnable
import android.content.Context
import android.util.AttributeSet
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.sollario.reader_sdk.component.`object`.config.IConfigMenu
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

open class PSMenuDrawer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : DrawerLayout(context, attrs) {
    var mConfig: IConfigMenu? = null
    var mMenuHelper: PSMenuHelper? = null
    var mMenuView: PSMenuView? = null
    /** The edge the menu slides in from. */
    var defaultGravity = GravityCompat.START
    /** The activity the drawer is in. */
    val activity: android.app.Activity?
        get() = generateSequence(context) { (it as? android.content.ContextWrapper)?.baseContext }
            .filterIsInstance<android.app.Activity>().firstOrNull()
    /** Asked open (it may still be sliding in); a swipe or closeDrawer ends it. */
    private var mOpenRequested = false

    override fun onFinishInflate() {
        super.onFinishInflate()
        init(context)
    }

    /** Finds the menu view once the drawer's children are in. */
    open fun init(context: Context) {
        mMenuView = getMenuView(context)
        addDrawerListener(object : SimpleDrawerListener() {
            override fun onDrawerOpened(drawerView: android.view.View) { mOpenRequested = true }
            override fun onDrawerClosed(drawerView: android.view.View) { mOpenRequested = false }
        })
    }

    open fun getMenuView(context: Context): PSMenuView = findViewById(R.id.menuView)

    fun setup(config: IConfigMenu?, helper: PSMenuHelper?) {
        mConfig = config
        mMenuHelper = helper
        setupMenuView(context)
    }

    open fun setupMenuView(context: Context?) {
        val view = mMenuView ?: return
        val helper = mMenuHelper ?: return
        val params = view.layoutParams
        if (params != null && context != null) {
            params.width = helper.getMenuWidth(context)
            post(ActionRunnable(10, view, params))
        }
        setupListViews()
    }

    /** Shows the helper's items in the menu view. */
    open fun setupListViews() {
        mMenuView?.setup(mConfig, mMenuHelper?.items ?: emptyList()) {
            mOpenRequested = false
            closeDrawer(defaultGravity, false)
        }
    }

    open fun openDrawer() {
        mOpenRequested = true
        openDrawer(defaultGravity)
    }

    open fun closeDrawer() {
        mOpenRequested = false
        closeDrawer(defaultGravity)
    }

    /** Open, or asked open and on its way in. */
    open fun isDrawerOpen(): Boolean = mOpenRequested || isDrawerOpen(defaultGravity)

    /** The host is going away. */
    open fun onDestroy() {
        mMenuView = null
    }
}
