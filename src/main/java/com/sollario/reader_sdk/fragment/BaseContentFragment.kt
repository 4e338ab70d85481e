/*
 * Base of a fragment that shows one content item (an article's video, image...): the item comes in
 * the arguments as "arg_content" (mContent), decrypt() is asked to open it when it is protected,
 * and the screen orientation at creation is kept in mCurrentOrientation (updated on each
 * configuration change, after subclasses have compared it). m360Video is the optional panorama
 * view of a 360 video, shown while it is in or leaving full screen.
 */
package com.sollario.reader_sdk.fragment

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.widget.FrameLayout

abstract class BaseContentFragment<T> : BaseFragment() {

    @JvmField
    var mContent: T? = null
    @JvmField
    var mCurrentOrientation: Int = Configuration.ORIENTATION_UNDEFINED
    @JvmField
    var m360Video: Video360View? = null

    /** Opens protected content in place; true when it did. Plain content needs nothing. */
    open fun decrypt(): Boolean = false

    @Suppress("UNCHECKED_CAST")
    override fun setupArguments(arguments: Bundle?) {
        super.setupArguments(arguments)
        (arguments?.getSerializable("arg_content") as? T)?.let { mContent = it }
        mCurrentOrientation = resources.configuration.orientation
        decrypt()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        mCurrentOrientation = newConfig.orientation
    }

    /** The panorama view of a 360 video. */
    class Video360View(context: Context) : FrameLayout(context) {
        @JvmField
        var mIsExiting = false
        var isInFullScreen = false
    }
}
