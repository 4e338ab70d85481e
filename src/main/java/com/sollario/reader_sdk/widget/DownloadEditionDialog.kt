/*
 * A prompt over the reader asking whether to download the edition being read (editionGuid): its
 * box (downloadDialog_box) slides in with getShowAnimation and out with getHideAnimation. showView
 * shows it unless the user's preference getUserPrefShowPrompt is off, or answers yes at once when
 * shouldAutoDownload. Yes (clickedYes) and No (clickedNo) hide it; subclasses act on the answer.
 */
package com.sollario.reader_sdk.widget

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.preferences.ReaderPreferences
import com.sollario.reader_sdk.component.styling.IStylingManager
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

abstract class DownloadEditionDialog(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    lateinit var mDialogBox: View
    val mStylingManager: IStylingManager = ReaderManagerInstance.getInstance().stylingManager
    var editionGuid: String? = null
    var tvTitle: TextView? = null
    var tvYes: TextView? = null
    var tvNo: TextView? = null

    init {
        @Suppress("LeakingThis")
        initView()
    }

    abstract fun getLayout(): Int

    open fun getAnimationTarget(): View = mDialogBox

    abstract fun getShowAnimation(): Int

    abstract fun getHideAnimation(): Int

    open fun getTitleTypefaceStyle(): Int = Typeface.NORMAL

    open fun shouldAutoDownload(): Boolean = false

    /** The user preference that says whether to ask (true when never set). */
    abstract fun getUserPrefShowPrompt(): String

    open fun initView() {
        LayoutInflater.from(context).inflate(getLayout(), this, true)
        mDialogBox = findViewById(R.id.downloadDialog_box)
        tvTitle = findViewById(R.id.downloadDialog_title)
        tvTitle?.setTypeface(tvTitle?.typeface, getTitleTypefaceStyle())
        tvYes = findViewById(R.id.downloadDialog_yes)
        tvNo = findViewById(R.id.downloadDialog_no)
        tvYes?.setOnClickListener { clickedYes() }
        tvNo?.setOnClickListener { clickedNo() }
        visibility = GONE
    }

    open fun showView() {
        if (shouldAutoDownload()) return clickedYes()
        if (!ReaderPreferences.getUserPrefs().getBoolean(getUserPrefShowPrompt(), true)) return
        visibility = VISIBLE
        getAnimationTarget().startAnimation(AnimationUtils.loadAnimation(context, getShowAnimation()))
    }

    open fun hideView() {
        if (visibility != VISIBLE) return
        getAnimationTarget().startAnimation(AnimationUtils.loadAnimation(context, getHideAnimation()))
        visibility = GONE
    }

    open fun clickedYes() = hideView()

    open fun clickedNo() = hideView()
}
