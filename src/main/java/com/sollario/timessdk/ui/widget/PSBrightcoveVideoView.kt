/*
 * The reader's Brightcove video view, as laid out in the video popovers.
 */
package com.sollario.timessdk.ui.widget

import android.content.Context
import android.util.AttributeSet
import com.brightcove.player.view.BaseVideoView

class PSBrightcoveVideoView(context: Context, attrs: AttributeSet?) : BaseVideoView(context, attrs)
