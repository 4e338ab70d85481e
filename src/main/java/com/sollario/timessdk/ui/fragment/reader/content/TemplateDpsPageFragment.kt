/*
 * Hosts a template page inside the PDF page fragment and keeps its root view padding in step with
 * the toolbars through an IContentDelegate. A TOOLBAR_CHANGED action first compares the delegate's
 * padding with the stored topPadding and bottomPadding, and only on a change schedules
 * applyPadding through the shared updateTask. The fragment also toggles double-tap zoom on
 * UPDATE_SETTING, tints its progress bar from dark mode or the app theme colour, and swaps in a
 * refresh icon and a puzzle message for connection errors on Puzzles pages. It also wraps content
 * listeners in TemplateDpsInternalListener and deregisters from the action manager on destroy.
 */
package com.sollario.timessdk.ui.fragment.reader.content

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.text.TextUtils
import com.sollario.downloads.components.BaseError
import com.sollario.reader_sdk.R
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.PageGroup
import com.sollario.reader_sdk.component.`object`.content.template.TemplatePage
import com.sollario.reader_sdk.fragment.page.edition.pdf.PSPdfDPSPageFragment
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.timessdk.util.IContentDelegate
import com.sollario.utilities.ColourUtils

open class TemplateDpsPageFragment : PSPdfDPSPageFragment() {

    /**
     * Supplies all padding values. When it is null, every padding lookup falls back to 0 or to the
     * view's current padding.
     */
    var contentDelegate : IContentDelegate? = null
    /**
     * Holds the last toolbar padding seen, which updatePaddingIfChanged compares against to detect
     * a change.
     */
    var topPadding = 0
    var bottomPadding = 0
    /**
     * A single shared Runnable instance, so that removeCallbacks can cancel a pending update
     * before a new one is posted.
     */
    private val updateTask = Runnable { applyPadding() }

    /**
     * Returns true only when the delegate's padding differs from the stored pair, and stores the
     * new values. For example, stored 0/0 with a delegate giving 56/0 stores 56/0 and returns
     * true, while a second call giving 56/0 returns false. Any exception is reported and counts as
     * no change.
     */
    private fun updatePaddingIfChanged(page: TemplatePage) : Boolean {
        return try {
            //Get padding
            val topPadding = contentDelegate?.getPageOffset(page) ?: 0
            val bottomPadding = contentDelegate?.getPageHeightFallback(page) ?: 0

            //Update padding
            if(topPadding == this.topPadding && bottomPadding == this.bottomPadding) {
                false
            } else {
                this.topPadding = topPadding
                this.bottomPadding = bottomPadding
                true
            }
        } catch (e : Exception){
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
            false
        }
    }

    fun applyPadding() {
        try {
            val page = mContent?.page
            // Non-template pages get no padding.
            if (page !is TemplatePage) {
                return
            }

            //Get padding
            topPadding = contentDelegate?.getPageOffset(page) ?: 0
            bottomPadding = contentDelegate?.getPageHeightFallback(page) ?: 0

            //Apply padding
            mRootView?.apply {

                //Update top padding
                val topPadding = contentDelegate?.getPageHeightWithNavBar(page) ?: paddingTop

                //Update bottom padding
                val bottomPadding = contentDelegate?.getPageHeight(page) ?: paddingBottom

                //Only apply padding, if changed
                if (topPadding != paddingTop || bottomPadding != paddingBottom) {
                    setPadding(paddingLeft, topPadding, paddingRight, bottomPadding)
                }
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }
    }

    override fun getContentType(): String {
        return "template"
    }

    override fun getErrorIcon(e: BaseError): Drawable? {

        //Additional work if connection error on a puzzle
        try {
            context?.apply {

                var page : TemplatePage? = null
                if(mContent.page is TemplatePage) {
                    page = mContent.page as TemplatePage
                }

                // The refresh icon is returned only for a connection error on a page whose section
                // equals Puzzles, ignoring case. Every other case falls through to the parent
                // icon.
                if(ContentException.Reason.CONNECTION_ERROR == e && page?.section?.equals("Puzzles", true) == true) {
                    return this.getDrawable(R.drawable.ic_refresh)
                }
            }
        } catch (e: Exception) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }

        return super.getErrorIcon(e)
    }

    override fun getPageTypeDef(): String {
        return "template"
    }

    override fun handleAction(action: Action?): Boolean {
        action?.apply {

            when(name) {
                //Reposition page when bars change
                Action.ActionName.TOOLBAR_CHANGED -> {

                    //Update padding on page
                    try {
                        mContent?.apply {
                            val page = page
                            if(page is TemplatePage && updatePaddingIfChanged(page)) {

                                //Re-apply padding after a short delay, replacing any pending update
                                mRootView?.removeCallbacks(updateTask)
                                // Several toolbar changes within 333 ms collapse into one padding
                                // update, because each change removes the previously pending task
                                // before posting again.
                                mRootView?.postDelayed(updateTask, 333)
                            }
                        }
                    } catch (e: Exception) {
                        ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
                    }
                }
                Action.ActionName.UPDATE_SETTING -> {
                    try {
                        // Only the enableDoubleTap flag with a Boolean value is handled. Both the
                        // stored flag and the PDF view's double-tap zoom are updated together.
                        if (params.containsKey(Action.ActionParam.FLAG) && "enableDoubleTap" == params[Action.ActionParam.FLAG] as? String) {
                            (params[Action.ActionParam.VALUE] as? Boolean)?.apply {
                                mDoubleTapEnable = this
                                mPdfViewCtrl.setAllowDoubleTapZoom(this)
                            }
                        }
                    } catch (e: Exception) {
                        ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
                    }
                }
                else -> {}
            }
        }

        // The parent always receives the action too, whatever was handled above.
        return super.handleAction(action)
    }

    override fun loadPageContent(pageGroup: PageGroup, listener: IContentManager.IContentListener) {
        // The caller's listener is wrapped so that the page group and this fragment travel with
        // the load callbacks.
        super.loadPageContent(pageGroup, TemplateDpsInternalListener(listener, pageGroup, this@TemplateDpsPageFragment))
    }

    override fun onDestroy() {
        super.onDestroy()

        //Deregister for actions when destroyed
        try {
            // Stops action delivery to this fragment once it is destroyed.
            ReaderManagerInstance.getInstance()?.actionManager?.removeObserver(this@TemplateDpsPageFragment)
        } catch (e: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }
    }

    override fun showProgressBar() {
        super.showProgressBar()
        try {
            //Apply theme colour to progress bars
            mProgressBar?.apply {

            } ?: run {
                // An absent progress bar ends the method here. The empty apply serves only as the
                // null check.
                return
            }

            //Check dark mode first
            if(SdkManagerInstance.sdkManager?.readerManager?.isDarkMode == true) {
                mProgressBar?.apply {
                    // Dark mode forces white on both drawables and skips the theme colour
                    // entirely.
                    indeterminateDrawable?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
                    progressDrawable?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
                }
                return
            } else {
                val colourHex = SdkManagerInstance.sdkManager?.configModel?.app?.theme?.primaryColour
                var colour = 0
                // A missing or empty theme colour, or one that parses to 0, leaves the bar's
                // existing tint.
                if (colourHex == null || TextUtils.isEmpty(colourHex)) {
                    return
                } else {
                    colour = ColourUtils.parseColour(colourHex)
                }
                if (colour == 0) {
                    return
                }

                mProgressBar?.apply {
                    progressDrawable?.setColorFilter(colour, PorterDuff.Mode.SRC_ATOP)
                    indeterminateDrawable?.setColorFilter(colour, PorterDuff.Mode.SRC_ATOP)
                }
            }
        } catch (e : Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }
    }

    override fun translateException(e: BaseError): String {

        //Additional work if connection error on a puzzle
        try {

            var page : TemplatePage? = null
            if(mContent.page is TemplatePage) {
                page = mContent.page as TemplatePage
            }
            // Uses the same Puzzles connection-error test as getErrorIcon, returning a
            // puzzle-specific message in place of the parent's text.
            if(ContentException.Reason.CONNECTION_ERROR == e && page?.section?.equals("Puzzles", true) == true) {
                return getString(com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R.string.puzzles_error_message)
            }
        } catch (e: Exception) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }

        return super.translateException(e)
    }
}
