/*
 * Keeps the root view's top and bottom padding of a PDF rear-cover fragment for template pages in
 * step with values from an IContentDelegate. Padding is applied when content loading completes. It
 * is applied again after a TOOLBAR_CHANGED action whose page offset or height fallback differs from
 * the stored pair, through one delayed Runnable that replaces any pending run. Both the change check
 * and the padding step write lastPageOffset and lastPageHeightFallback. Connection errors on
 * sections starting with "Puzzles" get a refresh icon and their own message, and the progress bar
 * is tinted for dark mode or the theme colour.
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
import com.sollario.reader_sdk.fragment.page.edition.pdf.PSPdfRearCoverFragment
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.timessdk.util.IContentDelegate
import com.sollario.utilities.ColourUtils

class TemplatePdfRearCoverFragment : PSPdfRearCoverFragment() {

    /**
     * When this is null every delegate value reads as 0 and padding falls back to the view's
     * current values, so padding never changes.
     */
    var contentDelegate: IContentDelegate? = null
    /**
     * Together with lastPageHeightFallback this is the pair last seen from the delegate, which
     * updatePaddingIfChanged compares against.
     */
    var lastPageOffset = 0
    var lastPageHeightFallback = 0
    /**
     * Held as a single instance so removeCallbacks can cancel an earlier post of this same object
     * before a new one is posted.
     */
    private val paddingUpdater = Runnable { applyPadding() }

    // Returns true when the delegate reports different values than the last stored ones
    fun updatePaddingIfChanged(page: TemplatePage): Boolean {
        // Example: stored 5/2 and delegate reports 5/3, so the pair becomes 5/3 and the result is
        // true; a second call with 5/3 returns false. With no delegate both reads are 0, so the
        // result is true only if the stored pair was not 0/0.
        return try {
            val pageOffset = contentDelegate?.getPageOffset(page) ?: 0
            val pageHeightFallback = contentDelegate?.getPageHeightFallback(page) ?: 0

            if (pageOffset == lastPageOffset && pageHeightFallback == lastPageHeightFallback) {
                false
            } else {

                lastPageOffset = pageOffset
                lastPageHeightFallback = pageHeightFallback
                true
            }
        } catch (e: Exception) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    this@TemplatePdfRearCoverFragment.javaClass.simpleName,
                    e
                )
            )
            false
        }
    }

    /**
     * Acts only when the current page is a TemplatePage. It records the offset and fallback being
     * applied so a later TOOLBAR_CHANGED compares against them. Left and right padding are kept.
     * Example: view top/bottom 0/0 and delegate 48/0 gives setPadding(left, 48, right, 0).
     */
    fun applyPadding() {
        try {
            val templatePage = mContent?.page
            if (templatePage is TemplatePage) {

                lastPageOffset = contentDelegate?.getPageOffset(templatePage) ?: 0
                lastPageHeightFallback = contentDelegate?.getPageHeightFallback(templatePage) ?: 0

                mRootView?.apply {
                    val paddingTop = contentDelegate?.getPageHeightWithNavBar(templatePage) ?: this.paddingTop
                    val paddingBottom = contentDelegate?.getPageHeight(templatePage) ?: this.paddingBottom
                    // setPadding is skipped when nothing changed, avoiding a needless layout pass.
                    if (paddingTop != this.paddingTop || paddingBottom != this.paddingBottom) {
                        this.setPadding(this.paddingLeft, paddingTop, this.paddingRight, paddingBottom)
                    }
                }
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    this@TemplatePdfRearCoverFragment.javaClass.simpleName,
                    e
                )
            )
        }
    }

    override fun loadPageContent(
        pageGroup: PageGroup?,
        contentListener: IContentManager.IContentListener?
    ) {
        // Wraps the caller's listener so padding is applied before the caller hears of completion;
        // load errors pass straight through.
        val internalListener = object : IContentManager.IContentListener {
            override fun failed(exception: ContentException) {
                contentListener?.failed(exception)
            }

            override fun contentLoadingCompleted() {
                // A padding failure is reported but never stops the completion callback below.
                try {
                    applyPadding()
                } catch (e: Exception) {
                    ReaderManager.reportError(
                        ContentException(
                            ContentException.Reason.EXCEPTION,
                            this@TemplatePdfRearCoverFragment.javaClass.simpleName,
                            e
                        )
                    )
                }
                contentListener?.contentLoadingCompleted()
            }
        }
        super.loadPageContent(pageGroup, internalListener)
    }

    override fun getErrorIcon(e: BaseError?): Drawable? {
        try {
            // With no context the check is skipped and the base icon is returned.
            context?.apply {
                val contentPageDetails = mContent.page
                // The refresh icon is used only when all three hold: a TemplatePage, an error
                // equal to CONNECTION_ERROR, and a section starting with "Puzzles" ignoring case.
                if (contentPageDetails is TemplatePage &&
                    ContentException.Reason.CONNECTION_ERROR == e && contentPageDetails.section.startsWith(
                        "Puzzles", true)) {
                    return this.getDrawable(R.drawable.ic_refresh)
                }
            }
        } catch (e: Exception) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    this@TemplatePdfRearCoverFragment.javaClass.simpleName,
                    e
                )
            )
        }
        return super.getErrorIcon(e)
    }

    override fun translateException(e: BaseError?): String {
        try {
            val content = mContent
            val contentPageDetails = content.page
            // Same three-part test as getErrorIcon; a match returns the puzzles message from the
            // app's resources, otherwise the base text is used.
            if (contentPageDetails is TemplatePage &&
                ContentException.Reason.CONNECTION_ERROR == e && contentPageDetails.section.startsWith(
                    "Puzzles", true)) {
                return getString(com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R.string.puzzles_error_message)
            }

        } catch (e: Exception) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    this@TemplatePdfRearCoverFragment.javaClass.simpleName,
                    e
                )
            )
        }
        return super.translateException(e)
    }

    override fun getPageTypeDef(): String {
        return "template"
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Unregisters this fragment from the action manager so handleAction receives no more
            // actions once it is destroyed.
            ReaderManagerInstance.getInstance()?.actionManager?.removeObserver(this)

        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    this@TemplatePdfRearCoverFragment.javaClass.simpleName,
                    e
                )
            )
        }
    }

    override fun showProgressBar() {
        super.showProgressBar()
        // Runs after the base has shown the bar. Dark mode wins: both drawables are tinted white
        // and the early return skips the theme colour.
        try {
            mProgressBar?.apply {
                val readerManager = SdkManagerInstance.sdkManager?.readerManager
                if (readerManager != null) {
                    if (readerManager.isDarkMode) {
                        indeterminateDrawable?.setColorFilter(

                            Color.WHITE,
                            PorterDuff.Mode.SRC_ATOP
                        )

                        progressDrawable?.setColorFilter(

                            Color.WHITE,
                            PorterDuff.Mode.SRC_ATOP
                        )
                        return
                    }
                }
                val colour =
                    SdkManagerInstance.sdkManager?.configModel?.app?.theme?.primaryColour
                // An empty or missing theme colour leaves the base tint in place.
                if (colour != null && !TextUtils.isEmpty(colour)) {
                    val colourInt = ColourUtils.parseColour(colour)
                    // A parsed value of 0 is treated as no colour, so nothing is tinted.
                    if (colourInt != 0) {
                        progressDrawable?.setColorFilter(colourInt, PorterDuff.Mode.SRC_ATOP)
                        indeterminateDrawable?.setColorFilter(colourInt, PorterDuff.Mode.SRC_ATOP)
                    }
                }
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    this@TemplatePdfRearCoverFragment.javaClass.simpleName,
                    e
                )
            )
        }
    }

    override fun handleAction(action: Action?): Boolean {
        try {
            action?.apply {
                when (this.name) {
                    Action.ActionName.UPDATE_SETTING -> {
                        // Only an "enableDoubleTap" flag with a Boolean value is applied; other
                        // values are ignored. It both stores the flag and switches double-tap zoom
                        // on the PDF view.
                        if ((this.params.containsKey(Action.ActionParam.FLAG)) &&
                            this.params[Action.ActionParam.FLAG] == "enableDoubleTap"
                        ) {
                            if (this.params.containsKey(Action.ActionParam.VALUE)) {
                                val result = this.params[Action.ActionParam.VALUE]
                                if (result is Boolean) {
                                    mDoubleTapEnable = result
                                    mPdfViewCtrl.setAllowDoubleTapZoom(result)
                                    // return@apply leaves only the apply block, so
                                    // super.handleAction still runs for every action.
                                    return@apply
                                }
                            }
                        }
                    }

                    Action.ActionName.TOOLBAR_CHANGED -> {

                        val templatePage = mContent?.page
                        // updatePaddingIfChanged stores the new pair before the post. Each
                        // qualifying toolbar change cancels the pending run and reposts it, so a
                        // burst of changes produces one padding pass 333 ms after the last one.
                        if (templatePage is TemplatePage && updatePaddingIfChanged(templatePage)) {

                            mRootView?.removeCallbacks(paddingUpdater)
                            mRootView?.postDelayed(paddingUpdater, 333)
                        }
                        return@apply
                    }

                    else -> {

                    }
                }
            }
        } catch (e: Exception) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    this@TemplatePdfRearCoverFragment.javaClass.simpleName,
                    e
                )
            )
        }

        // Always reached after the handling above, so the returned value is always the base
        // class's result.
        return super.handleAction(action)
    }
}
