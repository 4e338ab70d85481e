/*
 * A menu view that keeps the reader SDK's menu behaviour unchanged and only supplies the app's own
 * template layout for its content.
 */
package com.sollario.timessdk.ui.widget

import android.content.Context
import android.util.AttributeSet

import com.sollario.reader_sdk.component.menu.PSMenuView
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

class TemplateMenuView : PSMenuView {
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs)
    
    override fun getLayout(): Int {
        return R.layout.menu_templates_layout
    }
}
