/*
 * A text-size slider: initView inflates getLayout and finds its seek bar (fontadjuster_seekBar).
 * A move of the bar goes to progressWasChanged (the last argument says whether the user moved it;
 * moves made by code while mDisableCall is set are not sent). showView shows it at the current
 * size (updateProgress) and listens for UPDATE_SETTING actions, which reach updateSetting, so the
 * bar follows sizes chosen elsewhere; onDestroy stops listening.
 */
package com.sollario.reader_sdk.component.fontadjuster

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.SeekBar
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.action.IActionListener
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

abstract class FontAdjusterView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var mContext: Context? = context
    var mSeekBar: SeekBar? = null
    var mDisableCall = false
    var mActionListener: IActionListener? = IActionListener { action ->
        if (action?.name == Action.ActionName.UPDATE_SETTING) updateSetting(action)
        false
    }

    init {
        @Suppress("LeakingThis")
        initView()
    }

    abstract fun getLayout(): Int

    open fun initView() {
        LayoutInflater.from(context).inflate(getLayout(), this, true)
        mSeekBar = findViewById(R.id.fontadjuster_seekBar)
        mSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) =
                progressWasChanged(seekBar, progress, fromUser)

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    open fun showView() {
        updateProgress()
        visibility = VISIBLE
        ReaderManagerInstance.getInstance().actionManager.addObserver(mActionListener)
    }

    open fun progressWasChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {}

    open fun updateProgress() {}

    open fun updateSetting(action: Action) {}

    open fun onDestroy() {
        ReaderManagerInstance.getInstance().actionManager.removeObserver(mActionListener)
    }
}
