/*
 * Binds one settings-menu row from a config item: it first picks the item's state from the user's
 * login and subscription status, then paints the row from that state. init runs once per holder to
 * style the row and store the title view in titleView, which bindDataToViewHolder and refreshViews
 * read later. bindDataToViewHolder runs on every bind, including when a recycled holder is reused.
 * Every method catches any Throwable and reports it through ReaderManager.reportError, so a
 * failure leaves the row partly drawn instead of crashing the list.
 */
package com.sollario.timessdk.ui.viewholder

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sollario.configlib.model.ToolbarItem
import com.sollario.reader_sdk.R
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.`object`.config.IConfigItem
import com.sollario.reader_sdk.component.`object`.config.PSConfigItemState
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.viewholders.BaseRecyclerViewVH
import com.sollario.timessdk.SdkManagerInstance
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R as AppR

open class SettingsMenuButtonViewHolder(itemView: View?, listener: View.OnClickListener?) : BaseRecyclerViewVH(itemView, listener) {
    var enabled = false
    var titleView: TextView? = null

    override fun bindDataToViewHolder(`object`: Any?, position: Int) {
        super.bindDataToViewHolder(`object`, position)
        try {
            if (`object` is IConfigItem) {
                if (`object` is ToolbarItem) {
                    // Each flag is compared with true, so a missing SdkManagerInstance, reader
                    // manager or security manager reads as false, as if the user were signed out
                    // and unsubscribed.
                    val isLoggedIn = SdkManagerInstance.sdkManager?.readerManager?.securityManager?.isLoggedIn == true
                    val hasSubscription = SdkManagerInstance.sdkManager?.readerManager?.securityManager?.hasSubscription() == true
                    val isRegistered = SdkManagerInstance.sdkManager?.readerManager?.securityManager?.isRegistered == true

                    val configItemObject = `object`
                    // Only the keys login, Subscribe and restorePurchases get a state here; any
                    // other ToolbarItem keeps the state it already has. For login, a subscriber
                    // gets INACTIVE, a signed-in user without a subscription gets ACTIVE, and
                    // everyone else gets DEFAULT. restorePurchases is DEFAULT only when the user
                    // is neither signed in nor subscribed, and ACTIVE otherwise.
                    when (configItemObject.key) {
                        "login" -> if (hasSubscription) {
                            (`object` as ToolbarItem?)?.setCurrentState(PSConfigItemState.ITEM_STATE.INACTIVE)
                        } else {
                            if (isLoggedIn) {
                                (`object` as ToolbarItem?)?.setCurrentState(PSConfigItemState.ITEM_STATE.ACTIVE)
                            } else {
                                (`object` as ToolbarItem?)?.setCurrentState(PSConfigItemState.ITEM_STATE.DEFAULT)
                            }
                        }
                        "Subscribe" -> if (isLoggedIn || hasSubscription) {
                            // Subscribe is ACTIVE for a subscriber, INACTIVE for a signed-in user
                            // without a subscription, and DEFAULT when neither holds.
                            if (hasSubscription) {
                                (`object` as ToolbarItem?)?.setCurrentState(PSConfigItemState.ITEM_STATE.ACTIVE)
                            } else {
                                (`object` as ToolbarItem?)?.setCurrentState(PSConfigItemState.ITEM_STATE.INACTIVE)
                            }
                        } else {
                            (`object` as ToolbarItem?)?.setCurrentState(PSConfigItemState.ITEM_STATE.DEFAULT)
                        }
                        "restorePurchases" -> if (!isLoggedIn && !hasSubscription) {
                            (`object` as ToolbarItem?)?.setCurrentState(PSConfigItemState.ITEM_STATE.DEFAULT)
                        } else {
                            (`object` as ToolbarItem?)?.setCurrentState(PSConfigItemState.ITEM_STATE.ACTIVE)
                        }
                    }
                }
                // Whichever state is now current, whether set above or already held by the item,
                // supplies the row's label, background colour, text colour and enabled flag.
                if (`object`.currentConfigItemState != null) {
                    val configItemState = `object`.currentConfigItemState
                    if (configItemState != null) {
                        if (titleView != null) {
                            titleView!!.text = configItemState.label
                            titleView!!.setBackgroundColor(configItemState.backgroundColor)
                            val stylingManager = SdkManagerInstance.sdkManager?.readerManager?.stylingManager
                            if (stylingManager != null) {
                                // The styling manager is asked for reader_text_primary, with the
                                // state's textColor passed as the second argument. When no styling
                                // manager exists, the text colour stays as init set it.
                                val colorPrimary: Int = stylingManager.getColor(
                                    "reader_text_primary",
                                    configItemState.textColor
                                )

                                titleView!!.setTextColor(colorPrimary)
                            }
                        }
                        // Disabled items are collapsed rather than removed
                        if (!configItemState.enabled) {
                            itemView.layoutParams.height = 0
                        } else {
                            // The height must be restored on enabled items because a recycled
                            // holder may still carry the zero height of a disabled item it showed
                            // before.
                            itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                        }
                    }
                }
            }
            // The bound position is stored on the item view under tag_metaPosition, even when the
            // object is not a config item.
            itemView.setTag(R.id.tag_metaPosition, position)
        } catch (e: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }
    }

    open fun reset() {

    }

    override fun init(itemView: View?) {
        super.init(itemView)
        try {
            // The whole row gets the reader_primary background here, while refreshViews later
            // repaints only the title view.
            SdkManagerInstance.sdkManager?.readerManager?.stylingManager?.applyBackgroundColor(itemView, "reader_primary")
            itemView?.context?.resources?.getBoolean(AppR.bool.flag_subscriptionAllowsLogout)

            // titleView stays null when the layout has no menu_title_tv view, and every later use
            // checks for that.
            titleView = itemView?.findViewById(AppR.id.menu_title_tv)
            if (titleView != null) {
                SdkManagerInstance.sdkManager?.readerManager?.stylingManager?.applyTextColor(titleView, "reader_text_primary")
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }
    }

    /**
     * Reapplies the reader_primary background and reader_text_primary text colour to the title
     * view, so restyling can reach rows that are already bound. It does nothing when no title view
     * was found.
     */
    override fun refreshViews() {
        super.refreshViews()
        try {
            if (titleView != null) {
                SdkManagerInstance.sdkManager?.readerManager?.stylingManager?.applyBackgroundColor(titleView, "reader_primary")
                SdkManagerInstance.sdkManager?.readerManager?.stylingManager?.applyTextColor(titleView, "reader_text_primary")
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }
    }
}
