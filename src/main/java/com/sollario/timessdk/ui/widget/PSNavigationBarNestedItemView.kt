/*
 * Navigation bar item that inflates a nested layout and directs custom views into its inner
 * container. init finds the container after the base initialisation, and getContentView hands it
 * out. When the lookup found nothing, getContentView falls back to the root.
 */
package com.sollario.timessdk.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.navigation.PSNavigationBarItemView
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

/**
 * Navigation bar item that hosts its custom views in a nested container
 */
open class PSNavigationBarNestedItemView
constructor(context: Context?, attrs: AttributeSet?) :
    PSNavigationBarItemView(context, attrs) {

    companion object {
    }

    // Null when the layout has no view with the container id or when the root is still null after
    // init.
    var mChildContainer : ViewGroup? = null

    override fun getLayout(): Int {
        return R.layout.navigation_bar_nested
    }

    final override fun init(context: Context?) {
        // The lookup follows super.init and is skipped when mRootView is still null afterwards.
        super.init(context)
        try {
            if (mRootView != null) {
                mChildContainer = mRootView?.findViewById(R.id.container)
            }
        } catch (e : Throwable) {
            ReaderManager.reportError(
                ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e)
            )
        }
    }

    /**
     * @return The content view which should have custom views added to it
     */
    override fun getContentView(): View  {
        // If init failed or the container id is missing, custom views are added straight to the
        // root instead.
        return mChildContainer ?: mRootView
    }

}
