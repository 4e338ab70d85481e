/*
 * Lets the reader choose one of four text sizes on a four-step seek bar, and keeps the bar in step
 * with sizes chosen elsewhere. When the bar moves, progressWasChanged turns the step into a size
 * key and sends an UPDATE_SETTING action. Incoming actions reach updateSetting, which maps the key
 * back to a scale and moves the bar through setTextSize. The shared mDisableCall flag stops a bar
 * moved by code from sending the action again, and every method reports any Throwable to
 * ReaderManager instead of throwing.
 */
package com.sollario.timessdk.ui.widget

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.SeekBar

import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.action.Action.ActionParam
import com.sollario.reader_sdk.component.fontadjuster.FontAdjusterView
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.utilities.ColourUtils
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

open class TemplateFontAdjusterView : FontAdjusterView {
    open var mFontAdjusterContainer: View? = null
    open var mProgressContainer: View? = null

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs)

    override fun getLayout(): Int {
        return R.layout.template_font_adjuster_view
    }

    final override fun initView() {
        // Set before super.initView so that a progress change made while the base view sets up is
        // not sent out as a setting update.
        mDisableCall = true
        super.initView()
        try {
            mFontAdjusterContainer = rootView.findViewById<View>(R.id.fontadjuster_container)
            mProgressContainer = rootView.findViewById<View>(R.id.fontadjuster_progressContainer)
            if (SdkManagerInstance.sdkManager != null) {
                val stylingManager = SdkManagerInstance.sdkManager?.readerManager?.stylingManager
                if (stylingManager != null) {
                    // The spinner colour from the app theme is parsed and passed to getColor with
                    // the "reader_text_primary" key, and the result tints the thumb.
                    val themeColor: String? = SdkManagerInstance.sdkManager?.configModel?.app?.theme?.spinnerColor
                    if (!TextUtils.isEmpty(themeColor)) {
                        var color = stylingManager.getColor("reader_text_primary", ColourUtils.parseColour(themeColor))
                        // mutate gives this thumb its own drawable state, so the tint does not
                        // reach other views sharing the same drawable.
                        mSeekBar?.thumb?.mutate()
                            ?.setColorFilter(PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP))
                    } else {
                        // No theme colour configured: the thumb takes whatever the empty value parses to
                        mSeekBar?.thumb?.mutate()?.setColorFilter(
                            PorterDuffColorFilter(
                                ColourUtils.parseColour(themeColor),
                                PorterDuff.Mode.SRC_ATOP
                            )
                        )
                    }

                    stylingManager.applyBackgroundColor(rootView, "reader_primary")
                    stylingManager.applyBackgroundColor(mFontAdjusterContainer, "reader_primary")
                    stylingManager.applyBackgroundColor(mProgressContainer, "reader_primary")
                }
            }
            if (mSeekBar != null) {
                // Four steps, 0 to 3, one for each size key in progressWasChanged and each scale
                // in setTextSize.
                mSeekBar!!.setMax(3)
            }
        } catch (t: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    javaClass.simpleName, t
                )
            )
        }
    }

    final override fun onDestroy() {
        super.onDestroy()
        // Clears the context, then unregisters mActionListener from the action manager; if
        // unregistering fails, the error is reported rather than thrown.
        mContext = null
        try {
            ReaderManagerInstance.getInstance().getActionManager()
                .removeObserver(mActionListener)
        } catch (t: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    javaClass.simpleName, t
                )
            )
        }
    }

    final override fun progressWasChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        try {
            // An action is sent only when mDisableCall is clear or fromUser is true, so changes made
            // by initView or setTextSize are skipped.
            if (!mDisableCall || fromUser) {
                val action = Action(Action.ActionName.UPDATE_SETTING, javaClass.simpleName)
                action.setForceNotify(true)
                SdkManagerInstance.sdkManager?.readerManager?.actionManager?.addDefaultParams(action)
                // Reads the bar's current progress rather than the progress argument; a null bar
                // or a value outside 0 to 3 adds no FONT_SIZE, but the action is still sent. For
                // example, progress 2 adds "textSizeLarge".
                when (mSeekBar?.let { mSeekBar?.progress }) {
                    0 -> action.addParam(
                        ActionParam.FONT_SIZE,
                        "textSizeSmall"
                    )

                    1 -> action.addParam(
                        ActionParam.FONT_SIZE,
                        "textSizeMedium"
                    )

                    2 -> action.addParam(
                        ActionParam.FONT_SIZE,
                        "textSizeLarge"
                    )

                    3 -> action.addParam(
                        ActionParam.FONT_SIZE,
                        "textSizeXLarge"
                    )
                }
                action.addParam(ActionParam.FORCE_NOTIFY, true)
                ReaderManagerInstance.getInstance().getActionManager().notify(action)
            }
            // Cleared on every call, even a skipped one, so one move made by code suppresses
            // exactly one notification.
            mDisableCall = false
        } catch (t: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    javaClass.simpleName, t
                )
            )
        }
    }

    /**
     * Maps a scale back to a bar step: 0.85f, 1f, 1.5f and 2f give steps 0 to 3, null counts as
     * 1f, and any other value, matched by exact float equality, leaves the bar untouched. For
     * example, 1.5f raises mDisableCall and sets progress 2.
     */
    open fun setTextSize(currentSize: Float?) {
        try {
            val size = currentSize ?: 1f
            if (size == 0.85f) {
                mDisableCall = true
                mSeekBar?.let { mSeekBar?.progress = 0 }
            } else if (size == 1f) {
                mDisableCall = true
                mSeekBar?.let { mSeekBar?.progress = 1 }
            } else if (size == 1.5f) {
                mDisableCall = true
                mSeekBar?.let { mSeekBar?.progress = 2 }
            } else if (size == 2f) {
                mDisableCall = true
                mSeekBar?.let { mSeekBar?.progress = 3 }
            }
        } catch (t: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    javaClass.simpleName, t
                )
            )
        }
    }

    final override fun updateProgress() {
        try {
            // Restores the bar from the SDK's stored current text size; a missing SDK instance
            // yields null, which setTextSize treats as 1f.
            setTextSize(SdkManagerInstance.sdkManager?.currentTextSize)
        } catch (t: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    javaClass.simpleName, t
                )
            )
        }
    }

    /**
     * Runs the base handling first; then, if the action carries FONT_SIZE, it maps the key back to
     * its scale and moves the bar without sending a new action.
     */
    public final override fun updateSetting(action: Action) {
        super.updateSetting(action)
        try {
            val params = action.getParams()
            if (params != null && params.containsKey(ActionParam.FONT_SIZE)) {
                val fontSize = action.getParam(ActionParam.FONT_SIZE)
                // The inverse of the mapping in progressWasChanged; an unknown key falls back to
                // 1f, which is step 1. For example, "textSizeXLarge" gives 2f and step 3.
                val currentSize = when (fontSize) {
                    "textSizeSmall" -> 0.85f
                    "textSizeMedium" -> 1f
                    "textSizeLarge" -> 1.5f
                    "textSizeXLarge" -> 2f
                    else -> 1f
                }
                setTextSize(currentSize)
            }
        } catch (t: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    javaClass.simpleName, t
                )
            )
        }
    }
}
