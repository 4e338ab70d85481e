/*
 * The side menu's content (getLayout): a header bar, the menu items as rows and a footer bar, from
 * the config menu. Tapping a row tells the listener (the drawer closes) and sends its item's action
 * to the reader's action manager.
 */
package com.sollario.reader_sdk.component.menu

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.navigation.PSNavigationBarView
import com.sollario.reader_sdk.component.`object`.config.IConfigItem
import com.sollario.reader_sdk.component.`object`.config.IConfigMenu
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

open class PSMenuView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    companion object {
        const val TAG = "PS_MenuView"
    }

    var mRootView: View = LayoutInflater.from(context).inflate(getLayout(), this, true)
    var mHeader: PSNavigationBarView? = findViewById(R.id.menu_header)
    var mFooter: PSNavigationBarView? = findViewById(R.id.menu_footer)
    var mItemsContainer: ViewGroup? = findViewById(R.id.menu_items)

    open fun getLayout(): Int = R.layout.ps_menu_view

    /** Shows the menu's bars and items; onItemClicked hears each tapped item. */
    open fun setup(config: IConfigMenu?, items: List<IConfigItem>, onItemClicked: (IConfigItem) -> Unit) {
        setupBar(mHeader, config?.header)
        setupBar(mFooter, config?.footer)
        val container = mItemsContainer ?: return
        container.removeAllViews()
        for (item in items) {
            val state = item.currentConfigItemState ?: continue
            val row = LayoutInflater.from(context).inflate(R.layout.ps_menu_item, container, false) as TextView
            row.text = state.label
            row.isEnabled = state.enabled
            row.setOnClickListener {
                onItemClicked(item)
                state.action?.let { ReaderManagerInstance.getInstance().actionManager.notify(Action(it).apply { origin = TAG }) }
            }
            container.addView(row)
        }
    }

    private fun setupBar(bar: PSNavigationBarView?, config: com.sollario.reader_sdk.component.`object`.config.IConfigNavigationBar?) {
        bar ?: return
        bar.visibility = if (config != null) View.VISIBLE else View.GONE
        if (config != null) bar.setup(config, null)
    }
}
