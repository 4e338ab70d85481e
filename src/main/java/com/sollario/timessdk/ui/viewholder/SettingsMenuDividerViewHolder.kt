/*
 * Draws a divider row in the settings menu whose colour and visibility follow the user's account
 * status. The parent holder binds first; this class then overrides the item's state and tints the
 * two divider views found in init with that state's tintColor.
 */
package com.sollario.timessdk.ui.viewholder

import android.view.View
import com.sollario.configlib.model.ToolbarItem
import com.sollario.reader_sdk.R
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.`object`.config.IConfigItem
import com.sollario.reader_sdk.component.`object`.config.PSConfigItemState
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.timessdk.SdkManagerInstance
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R as AppR

class SettingsMenuDividerViewHolder(itemView: View, listener: View.OnClickListener?) : SettingsMenuButtonViewHolder(itemView, listener) {
    var leftDivider: View? = null
    var rightDivider: View? = null

    override fun bindDataToViewHolder(`object`: Any?, position: Int) {
        super.bindDataToViewHolder(`object`, position)
        try {
            if (`object` is IConfigItem) {
                if (`object` is ToolbarItem) {
                    val isLoggedIn = SdkManagerInstance.sdkManager?.readerManager?.securityManager?.isLoggedIn == true
                    val hasSubscription = SdkManagerInstance.sdkManager?.readerManager?.securityManager?.hasSubscription() == true

                    // Unlike the parent's per-key table, every ToolbarItem divider gets DEFAULT
                    // when the user is neither signed in nor subscribed, and INACTIVE otherwise. A
                    // missing manager counts as signed out.
                    if (!isLoggedIn && !hasSubscription) {
                        (`object` as ToolbarItem?)?.setCurrentState(PSConfigItemState.ITEM_STATE.DEFAULT)
                    } else {
                        (`object` as ToolbarItem?)?.setCurrentState(PSConfigItemState.ITEM_STATE.INACTIVE)
                    }
                }
                val configItemState =  `object`.currentConfigItemState
                if (configItemState != null) {
                    // Both halves share one tintColor, and a divider missing from the layout is
                    // skipped.
                    leftDivider?.setBackgroundColor(configItemState.tintColor)
                    rightDivider?.setBackgroundColor(configItemState.tintColor)
                    // Only a disabled state changes the height here; an enabled state keeps
                    // whatever height the parent's bind left.
                    if (!configItemState.enabled) {
                        itemView.layoutParams.height = 0
                    }
                }
            }
            itemView.setTag(R.id.tag_metaPosition, position)
        } catch (e: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }
    }

    override fun init(itemView: View?) {
        super.init(itemView)
        try {
            // Either view stays null when the layout lacks it, and the bind skips it then.
            leftDivider = itemView?.findViewById(AppR.id.menu_divider_left)
            rightDivider = itemView?.findViewById(AppR.id.menu_divider_right)

        } catch (e: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }
    }
}
