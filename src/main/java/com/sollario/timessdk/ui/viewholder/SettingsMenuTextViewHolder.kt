/*
 * Builds a settings-menu text row that adds a description line and a bottom divider to the shared
 * button row. init finds both views and colours the description with the "reader_text_primary"
 * style once. bindDataToViewHolder then fills the text, shows or hides the divider from the
 * inherited enabled flag, and tags the row with its position.
 */
package com.sollario.timessdk.ui.viewholder

import android.view.View
import android.widget.TextView

import com.sollario.configlib.model.ToolbarItem
import com.sollario.reader_sdk.R
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.timessdk.SdkManagerInstance

class SettingsMenuTextViewHolder(view: View, listener: View.OnClickListener) : SettingsMenuButtonViewHolder(view, listener) {

    var descriptionView: TextView? = null
    var dividerView: View? = null

    override fun init(view: View?) {
        super.init(view)

        try {
            descriptionView = view?.findViewById(com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R.id.menu_desc_tv)

            // The colour is applied only here at init, not on each bind.
            descriptionView?.let { textview ->
                SdkManagerInstance.sdkManager?.readerManager?.stylingManager?.applyTextColor(
                    textview,
                    "reader_text_primary"
                )
            }

            dividerView = view?.findViewById(com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R.id.menu_divider_bottom)

        } catch (e: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }
    }

    override fun bindDataToViewHolder(dataSet: Any?, metaPosition: Int) {
        super.bindDataToViewHolder(dataSet, metaPosition)
        try {
            if (dataSet is ToolbarItem) {
                // Data that is not a ToolbarItem leaves the previous text in place.
                descriptionView?.text = dataSet.description
            }
            // The bottom divider is only shown while the item is enabled
            dividerView?.visibility = if (enabled) View.VISIBLE else View.GONE

            // Set on every bind, outside the ToolbarItem check, so any data type gets the position
            // tag.
            itemView.setTag(R.id.tag_metaPosition, metaPosition)

        } catch (e: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }
    }
}
