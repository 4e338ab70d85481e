/*
 * Builds a settings-menu row with an icon and an on/off switch that drives a reader action. init
 * finds the views, tints the switch and wires its click to notifyToggleAction.
 * bindDataToViewHolder loads the icon, stores the ToolbarItem and sets the switch's enabled and
 * checked state for the supported actions. A click turns the stored item's action into an Action
 * that carries the new value and sends it to the action manager, so nothing is sent until a
 * ToolbarItem has been bound. refreshViews tints the icon and switch again, and showRestartDialog
 * shows an alert dialog that passes the switch to both button listeners.
 */
package com.sollario.timessdk.ui.viewholder

import listeners.DeleteAllDialogClickListener

import android.graphics.Color
import android.text.TextUtils
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.SwitchCompat

import app.dialogs.RetryDialogListener

import com.sollario.configlib.model.ToolbarItem
import com.sollario.reader_sdk.R
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.images.ImageOptions
import com.sollario.reader_sdk.component.`object`.config.IConfigItem
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.utilities.ColourUtils

class SettingsMenuToggleViewHolder(view: View, listener: View.OnClickListener?) : SettingsMenuButtonViewHolder(view, listener) {

    var switchView: SwitchCompat? = null
    var menuIconView: AppCompatImageView? = null

    /**
     * Set only when the bound data is a ToolbarItem; notifyToggleAction reads it, so a click
     * before such a bind sends nothing.
     */
    var toolbarItem: ToolbarItem? = null
    var imageOptions: ImageOptions? = null

    override fun init(view: View?) {
        super.init(view)
        try {
            imageOptions = ImageOptions()
            menuIconView = view?.findViewById(com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R.id.menu_icon_iv)
            switchView = view?.findViewById(com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R.id.menu_switch)
            switchView?.let {
                applySwitchTint()
            }
            // CompoundButton toggles its state before click listeners run, so isChecked here is
            // already the new value.
            // Page mode, fit to width and download while reading apply at once; other settings ask to restart first.
            switchView?.setOnClickListener {
                when (toolbarItem?.action) {
                    Action.ActionName.TOGGLE_PAGE_MODE.configName, "downloadWhileReading",
                    Action.ActionName.TOGGLE_FIT_TO_WIDTH.configName -> notifyToggleAction(switchView?.isChecked ?: false)
                    else -> showRestartDialog(switchView)
                }
            }

        } catch (e: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }
    }

    /**
     * Builds the thumb and track colour lists from the themed secondary colour and the dark-mode
     * flag; each call replaces both lists, so it can run on every refresh.
     */
    fun applySwitchTint() {
        try {
            val readerManager = SdkManagerInstance.sdkManager?.readerManager
            val stylingManager = readerManager?.stylingManager
            val secondaryColor = SdkManagerInstance.sdkManager?.configModel?.app?.theme?.secondaryColour
            // Get styled secondary color
            val styledSecondaryColor = secondaryColor?.let {
                stylingManager?.getColor(
                    "reader_text_primary",
                    ColourUtils.parseColour(it)
                )
            } ?: Color.GREEN

            // Despite its name, this colour only applies to the enabled, unchecked thumb, because
            // a disabled switch always matches the first row below.
            val disabledColor = if (readerManager?.isDarkMode() == true) {
                Color.GRAY
            } else {
                Color.LTGRAY
            }

            // A ColorStateList uses the first row whose states all match, so a disabled switch is
            // DKGRAY even when checked, an enabled checked switch gets the styled colour, and the
            // empty last row catches the rest.
            val thumbColorStateList = android.content.res.ColorStateList(
                arrayOf(
                    intArrayOf(-android.R.attr.state_enabled),
                    intArrayOf(android.R.attr.state_checked),
                    intArrayOf()
                ),
                intArrayOf(
                    Color.DKGRAY,
                    styledSecondaryColor,  // Styled color on checked
                    disabledColor
                )
            )

            val trackOffColor = if (readerManager?.isDarkMode() == true) Color.DKGRAY else Color.GRAY

            // Rows are in the same order as the thumb's; the checked track keeps the styled
            // colour's RGB at alpha 128, so 0xFF2196F3 becomes 0x802196F3, and the disabled track
            // is DKGRAY at alpha 64.
            val trackColorStateList = android.content.res.ColorStateList(
                arrayOf(
                    intArrayOf(-android.R.attr.state_enabled),
                    intArrayOf(android.R.attr.state_checked),
                    intArrayOf()
                ),
                    intArrayOf(
                    Color.argb(64, Color.red(Color.DKGRAY), Color.green(Color.DKGRAY), Color.blue(Color.DKGRAY)),  // disabled track
                    Color.argb(128, Color.red(styledSecondaryColor), Color.green(styledSecondaryColor), Color.blue(styledSecondaryColor)),  // checked track
                    trackOffColor  // unchecked track
                )
            )

            switchView?.thumbTintList = thumbColorStateList
            switchView?.trackTintList = trackColorStateList

        } catch (e: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }
    }


    fun notifyToggleAction(value: Boolean) {
        try {
            // Nothing is sent when no ToolbarItem is bound, its state is null, or the state has no
            // action.
            toolbarItem?.currentConfigItemState?.let { itemState ->
                if (itemState.action != null) {
                    val action = Action(itemState.action)
                    action.addParam(Action.ActionParam.VALUE, value)

                    // The action name is added as a FLAG param next to the switch value.
                    action.addParam(Action.ActionParam.FLAG, itemState.action.name)
                    // A custom view argument, when present, is passed on as an extra flag
                    if (itemState.action.args != null && !itemState.action.args?.isEmpty()!! &&
                        itemState.action.args.containsKey("CUSTOM_VIEW")
                    ) {
                        action.addParam(
                            Action.ActionParam.FLAG,
                            itemState.action.args?.get("CUSTOM_VIEW")
                        )
                    }
                    // Marks this class as the sender of the action.
                    action.setOrigin(this.javaClass.getSimpleName())
                    SdkManagerInstance.sdkManager?.readerManager?.actionManager?.notify(action)
                }
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }
    }

    override fun refreshViews() {
        super.refreshViews()
        try {
            SdkManagerInstance.sdkManager?.readerManager?.stylingManager?.applyImageTint(menuIconView, "reader_text_primary")

            switchView?.let {
                applySwitchTint()
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }
    }

    override fun bindDataToViewHolder(dataSet: Any?, metaPosition: Int) {
        super.bindDataToViewHolder(dataSet, metaPosition)
        try {
            if (dataSet is IConfigItem) {
                menuIconView?.let { menuIconView ->
                    menuIconView.setTag(R.id.tag_imageUrl, dataSet.currentConfigItemState?.url)

                    SdkManagerInstance.sdkManager?.readerManager?.stylingManager?.applyImageTint(menuIconView, "reader_text_primary")

                    if (!TextUtils.isEmpty(dataSet.currentConfigItemState?.url)) {
                        ReaderManagerInstance.getInstance().imageManager.loadImage(
                            menuIconView,
                            dataSet.currentConfigItemState?.url,
                            imageOptions
                        )
                    } else {
                        menuIconView.setImageResource(0)
                    }
                }

                if (dataSet is ToolbarItem) {
                    toolbarItem = dataSet
                    // Only these actions are backed by a switch; any other item hides it
                    when (dataSet.action) {
                        // Matched against configName strings and one literal name; the switch's
                        // enabled and checked state come from the SDK instance and default to
                        // false when it is missing.
                        Action.ActionName.TOGGLE_FIT_TO_WIDTH.configName,
                        Action.ActionName.TOGGLE_PAGE_MODE.configName,
                        "downloadWhileReading",
                        Action.ActionName.UPDATE_SETTING.configName -> {
                            switchView?.visibility = View.VISIBLE

                            switchView?.isEnabled =
                                SdkManagerInstance.sdkManager?.isItemEnabled(dataSet) ?: false

                            // Setting isChecked from code does not run the click listener, so
                            // binding never sends an action.
                            switchView?.isChecked =
                                SdkManagerInstance.sdkManager?.isItemChecked(dataSet) ?: false
                        }

                        else -> switchView?.visibility = View.GONE
                    }
                }
            }

            // Set outside the IConfigItem check, so every bound row gets its position tag.
            itemView.setTag(R.id.tag_metaPosition, metaPosition)

        } catch (e: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }
    }

    fun showRestartDialog(switchView: SwitchCompat?) {
        try {
            // The dialog is built on the activity held by ReaderManagerInstance.
            val builder = AlertDialog.Builder(ReaderManagerInstance.getInstance().activity)
            builder.setTitle(com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R.string.restartPreview_title)
            builder.setMessage(com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R.string.restartPreview_desc)
            builder.setCancelable(false)
            // Both button listeners get the same switch, each with its own integer argument.
            val restartDialog = builder.setPositiveButton(android.R.string.ok, RetryDialogListener(4, this, switchView))
                .setNegativeButton(android.R.string.cancel, DeleteAllDialogClickListener(switchView, 6))
                .create()
            // Any failure while building or showing the dialog is reported rather than thrown.
            restartDialog.show()
        } catch (throwable: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    this.javaClass.simpleName, throwable
                )
            )
        }
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
