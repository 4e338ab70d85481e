/*
 * A radio group that tells its change listener the index of the button checked (and the button),
 * and can show the checked button's text in bold.
 */
package com.sollario.readerui.widget

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.RadioButton
import android.widget.RadioGroup

class PSCustomRadioGroup(context: Context, attrs: AttributeSet?) : RadioGroup(context, attrs) {

    var shouldBoldCheckedItem = false
        set(value) {
            field = value
            applyBold()
        }

    private var changeListener: ((Int, Any?) -> Unit)? = null

    init {
        setOnCheckedChangeListener { _, checkedId ->
            applyBold()
            val button = findViewById<RadioButton>(checkedId) ?: return@setOnCheckedChangeListener
            changeListener?.invoke(indexOfChild(button), button)
        }
    }

    fun setChangeListener(listener: (Int, Any?) -> Unit) {
        changeListener = listener
    }

    private fun applyBold() {
        for (i in 0 until childCount) {
            val button = getChildAt(i) as? RadioButton ?: continue
            button.setTypeface(null, if (shouldBoldCheckedItem && button.isChecked) Typeface.BOLD else Typeface.NORMAL)
        }
    }
}
