/*
 * Binds a config item to a settings menu row. The icon is loaded from the item's current state URL
 * and tinted black. A trailing indicator shows an arrow for items that open a sub menu, or a tick
 * for settings the SDK manager reports as updatable. init runs first to create the image options
 * and find both image views, and bindDataToViewHolder then uses them and stores the row position
 * on the item view. Both methods report any thrown error through ReaderManager rather than letting
 * it escape.
 */
package com.sollario.timessdk.ui.viewholder

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.text.TextUtils
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.sollario.configlib.model.ToolbarItem
import com.sollario.reader_sdk.R
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.images.ImageOptions
import com.sollario.reader_sdk.component.`object`.config.IConfigItem
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.timessdk.SdkManagerInstance

/**
 * View holder for rendering settings menu items
 */
open class SettingsMenuViewHolder(view : View, listener :  View.OnClickListener?) :
    SettingsMenuButtonViewHolder(view, listener) {

    /**
     * Null until init finds it in the layout; every bind step checks for null, so a layout without
     * this view simply skips the icon.
     */
    var iconView: AppCompatImageView? = null
    var tickedView: AppCompatImageView? = null
    /**
     * Created once in init and passed unchanged to every icon load for this row.
     */
    var imageOptions: ImageOptions? = null

    final override fun bindDataToViewHolder(data: Any?, position: Int) {
        super.bindDataToViewHolder(data, position)
        try {
            if (data is IConfigItem) {
                //Set up our icon
                if (iconView != null) {
                    // Tags the icon with the URL it is about to show, which is null when the item
                    // has no current state.
                    iconView!!.setTag(
                        R.id.tag_imageUrl,
                        data.currentConfigItemState?.url
                    )
                    iconView!!.colorFilter =
                        PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP)
                    // An empty or missing URL clears the image with resource 0 instead of loading,
                    // so a reused row does not keep the previous item's icon.
                    if (!TextUtils.isEmpty(data.currentConfigItemState?.url)) {
                        ReaderManagerInstance.getInstance().imageManager
                            .loadImage(iconView!!, data.currentConfigItemState?.url, imageOptions)
                    } else {
                        iconView!!.setImageResource(0)
                    }
                }
                // Only ToolbarItem data gets the indicator logic; any other IConfigItem leaves
                // tickedView exactly as the previous bind set it.
                if (data is ToolbarItem) {
                    if (data.action == Action.ActionName.OPEN_CUSTOM_MENU.configName) {
                        //This action opens a sub menu, so show an arrow
                        if (tickedView != null) {
                            tickedView!!.visibility = View.VISIBLE
                        }
                        tickedView?.setImageResource(R.drawable.ic_next_arrow)
                    } else if (data.action == Action.ActionName.UPDATE_SETTING.configName) {
                        val sdkManager =  SdkManagerInstance.sdkManager
                        // Comparing to true treats a missing SDK manager the same as a setting
                        // that is not updatable, so the tick is hidden.
                        if (sdkManager?.isUpdatable(data) == true) {
                            if (tickedView != null) {
                                tickedView!!.visibility = View.VISIBLE
                            }
                            tickedView?.setImageResource(com.pdftron.pdf.tools.R.drawable.ic_check_black_24dp)
                        } else {
                            tickedView?.visibility = View.GONE
                        }
                    } else {
                        tickedView?.visibility = View.GONE
                    }
                }
            }
            // Runs for every kind of data, even data that is not an IConfigItem, so the position
            // tag is always current.
            itemView.setTag(R.id.tag_metaPosition, position)
        } catch (e : Throwable) {
            ReaderManager.reportError(
                ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e)
            )
        }
    }

    /**
     * Initiates the basic ui components of the view holder
     */
    final override fun init(view: View?) {
        super.init(view)
        try {
            // Must run before any bind, because every image load in bindDataToViewHolder passes
            // these options.
            imageOptions = ImageOptions()
            iconView = view?.findViewById(com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R.id.menu_icon_iv)
            tickedView = view?.findViewById(com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R.id.menu_ticked_iv)
        } catch (e : Throwable) {
            ReaderManager.reportError(
                ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e)
            )
        }
    }

}
