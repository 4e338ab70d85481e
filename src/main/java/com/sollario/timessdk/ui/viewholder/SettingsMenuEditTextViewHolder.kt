/*
 * Shows a settings row whose title view is an editable text field, and sends its text as an
 * action. bindDataToViewHolder keeps the bound ToolbarItem and fills the field with its value.
 * sendValue later reads that item's current state to find the action to fire. Only a keyboard
 * submit key or the clear button triggers sendValue, so typing alone sends nothing.
 */
package com.sollario.timessdk.ui.viewholder

import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.sollario.configlib.model.ToolbarItem
import com.sollario.reader_sdk.R
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.timessdk.SdkManagerInstance
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R as AppR

class SettingsMenuEditTextViewHolder(itemView: View, listener: View.OnClickListener?) : SettingsMenuButtonViewHolder(itemView, listener){
    /**
     * This is set only on bind, so sendValue does nothing until a ToolbarItem has been bound.
     */
    var toolbarItem: ToolbarItem? = null
    var clearButton: View? = null

    override fun bindDataToViewHolder(`object`: Any?, position: Int) {
        super.bindDataToViewHolder(`object`, position)
        try {
            if (`object` is ToolbarItem) {
                this.toolbarItem = `object`
                // The field gets the item's value only when the layout's menu_title_tv is an
                // EditText; a plain TextView keeps the label set by the parent's bind.
                if (titleView is EditText?) {
                    (titleView as EditText?)?.setText(`object`.value)
                }
            }
            itemView.setTag(R.id.tag_metaPosition, position)
        } catch (e: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }
    }

    fun sendValue() {
        try {
            // No action is sent when the item, its current state or the state's action is missing.
            val action = toolbarItem?.currentConfigItemState?.action
            if (action != null) {
                val actionObject = Action(action)
                actionObject.setOrigin(javaClass.simpleName)
                // The field's text goes in as the VALUE parameter and the holder's class name as
                // the origin, and then the action manager is notified.
                actionObject.addParam(Action.ActionParam.VALUE, (titleView as? EditText)?.text.toString())
                SdkManagerInstance.sdkManager?.readerManager?.actionManager?.notify(actionObject)
            }
        }catch (e: Throwable){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }
    }

    override fun init(itemView: View?) {
        super.init(itemView)
        try {
            if (titleView != null && titleView is EditText) {
                (titleView as EditText?)?.setOnEditorActionListener(
                    TextView.OnEditorActionListener { v, actionId, event ->
                        if (actionId == EditorInfo.IME_ACTION_SEARCH
                            || actionId == EditorInfo.IME_ACTION_DONE
                            || actionId == EditorInfo.IME_ACTION_NEXT
                            || event != null && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER
                        ) {
                            // The search, done and next actions and an Enter key-down all send the
                            // value, except when a key event has Shift held. For example,
                            // Shift+Enter returns false, so the field handles the key itself.
                            // Returning true consumes the event.
                            if (event == null || !event.isShiftPressed) {
                                sendValue()
                                return@OnEditorActionListener true
                            }
                        }
                        false
                    }
                )
            }

            clearButton = itemView?.findViewById(AppR.id.menu_clear_iv)
            // Clearing empties the field and then sends at once, so the bound action receives the
            // empty text.
            clearButton?.setOnClickListener{
                (titleView as? EditText)?.setText("")
                sendValue()
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }
    }

    companion object {
        const val defaultValue = 0
    }
}
