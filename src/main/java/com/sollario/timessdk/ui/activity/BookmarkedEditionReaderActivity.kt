/*
 * Shows saved bookmarks in a reader screen built on PublishedEditionReaderActivity, using an
 * EditionBookmarksReader as its bookmark reader. On load, it opens the bookmarks at the page id
 * passed in the intent. Each PAGE_VIEWED action requests the edition of the bookmarked page on
 * screen as a template edition. addEditionParams copies mCurrentEdition's details onto outgoing
 * actions, and getCurrentEdition prefers the collection belonging to the page on screen. Back
 * presses close any open panel first and finish the screen only when nothing else is open.
 */
package com.sollario.timessdk.ui.activity

import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.activity.popups.PopupContainerActivity
import com.sollario.reader_sdk.activity.reader.ReaderContainerActivity
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.action.Action.ActionName
import com.sollario.reader_sdk.component.action.Action.ActionParam
import com.sollario.reader_sdk.component.content.ContentOptions
import com.sollario.reader_sdk.component.`object`.config.PSConfigItemState
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.PageCollection
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.reader_sdk.component.`object`.content.template.TemplateEdition
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.timessdk.ui.fragment.reader.bookmark.BookmarkReader
import com.sollario.timessdk.ui.fragment.reader.bookmark.EditionBookmarksReader
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R
import android.view.View

class BookmarkedEditionReaderActivity : PublishedEditionReaderActivity() {
    /**
     * Looked up in setupViews and made visible each time the bookmarks are opened.
     */
    var readerView: View? = null

    override fun getLayout(): Int {
        return R.layout.activity_templatereader_overlay
    }

    override fun loadContent() {
        try {
            // The intent's currentpageid extra may be missing; in that case null is passed on as
            // the starting page.
            val pageId: String? = intent.extras?.getString("currentpageid", null)
            showPdfOrBookmarks(pageId)
        } catch (e: Throwable) {
            ReaderManager.reportError(ContentException( ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }
    }

    override fun getReaderContainerId(): Int {
        return readerFragmentTarget
    }

    override fun setupFooter() {
        if (mFooterNavBar == null) {
            mFooterNavBar = findViewById(R.id.footerNavigationBar)
        }
        // Marked loaded before being hidden. The non-null assertion throws if the layout has no
        // footerNavigationBar, and no catch surrounds this method.
        mFooterNavBar!!.setLoaded(true)
        hideFooterNavBar(true)
    }

    override fun createBookmarkReader(): BookmarkReader {
        return EditionBookmarksReader()
    }

    /**
     * Always reports ready, whatever state the bookmark reader is in.
     */
    fun isReaderReady(): Boolean {
        return true
    }

    /**
     * Works as a toggle: when the page browser is showing, the back press closes it. That back
     * press reaches super.onBackPressed because isPageBrowserVisible is true.
     */
    override fun openMyContent(customViewName: String?) {
        val closing = isPageBrowserVisible
        if (closing) {
            onBackPressed()
        } else {
            super.openMyContent(customViewName)
        }
        try {
            // The action is tagged with PopupContainerActivity.TAG and carries the current
            // edition's details and whether the browser opened or closed. Failures here are only
            // printed, not reported.
            val action = Action(ActionName.PAGEBROWSER_VISBILITY_CHANGED, PopupContainerActivity.TAG)
            action.addParam(ActionParam.VISIBILITY, if (closing) View.GONE else View.VISIBLE)
            addEditionParams(action)
            ReaderManagerInstance.getInstance().actionManager.notify(action)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Adds nothing when no edition is set. Template editions also get their application guid and a
     * date formatted from the epoch publication date.
     */
    fun addEditionParams(action: Action) {
        try {
            if (mCurrentEdition != null) {
                action.addParam(ActionParam.PUBLICATION_NAME, mCurrentEdition!!.publicationName)
                action.addParam(ActionParam.EDITION_GUID, mCurrentEdition!!.editionGuid)
                action.addParam(ActionParam.EDITION_NAME, mCurrentEdition!!.name)
                action.addParam(ActionParam.PUBLICATION_GUID, mCurrentEdition!!.publicationId)
                if (mCurrentEdition is TemplateEdition) {
                    action.addParam(ActionParam.APPLICATION_GUID, (mCurrentEdition as TemplateEdition).applicationGuid)
                    action.addParam(ActionParam.DATE, SdkManagerInstance.sdkManager?.formatEpochDate((mCurrentEdition as TemplateEdition).epochPubDate))
                }
                action.addParam(ActionParam.PAGE_COUNT, mCurrentEdition!!.pageCount)
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(ContentException( ContentException.Reason.EXCEPTION, PopupContainerActivity.TAG, e))
        }
    }

    /**
     * Wraps the single action and state into lists for onStateChanged; a null action or state
     * gives an empty list. The action receives the edition params before it is added.
     */
    override fun handleSingleAction(action: Action?, newState: PSConfigItemState.ITEM_STATE?) {
        try {
            val actions = ArrayList<Action>()
            val states = ArrayList<PSConfigItemState.ITEM_STATE>()
            if (action != null) {
                addEditionParams(action)
                actions.add(action)
            }
            if (newState != null) states.add(newState)
            onStateChanged(actions, states)
        } catch (e: Throwable) {
            onContentException(ContentException( ContentException.Reason.EXCEPTION, ReaderContainerActivity.TAG, e))
        }
    }

    override fun showPdfOrBookmarks(pageId: String?) {
        readerView?.visibility = View.VISIBLE
        super.showPdfOrBookmarks(pageId)
    }

    /**
     * Returns the collection for the edition of the bookmarked page on screen when the reader
     * holds it, and otherwise falls back to the parent's edition.
     */
    override fun getCurrentEdition(): PageCollection? {
        (bookmarkReader as? EditionBookmarksReader)?.let {
            (it.currentPage?.editionGuid?.let { guid -> it.collections?.get(guid) })?.let {
                return it
            }
        }
        return super.getCurrentEdition()
    }

    /**
     * Checks in a fixed order. An open media view goes back inside the reader; otherwise the page
     * browser or skipBackPress defers to the parent; otherwise the font adjuster or text-to-speech
     * panel is hidden. Only when none of these applies does the activity finish.
     */
    override fun onBackPressed() {
        try {
            val instance = bookmarkReader as? EditionBookmarksReader
            if (instance?.mediaView != null) {
                (bookmarkReader as? EditionBookmarksReader)?.goBack()
            } else if (isPageBrowserVisible || skipBackPress) {
                super.onBackPressed()
            } else if (mFontAdjuster != null && mFontAdjuster!!.visibility == View.VISIBLE) {
                hideFontAdjusterView()
            } else if (mTextToSpeechView != null && mTextToSpeechView!!.visibility == View.VISIBLE) {
                hideTTSView()
            } else {
                finish()
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(ContentException( ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Unregisters this activity as an action observer so that actions are no longer
            // delivered to it once it is destroyed.
            SdkManagerInstance.sdkManager?.readerManager?.actionManager?.removeObserver(this)
        } catch (e: Throwable) {
            ReaderManager.reportError(ContentException( ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }
    }

    override fun handleAction(action: Action?): Boolean {
        try {
            when (action?.name) {
                // Each viewed bookmark asks the content manager for its edition with the template
                // page type. The action then still goes on to the parent handler.
                ActionName.PAGE_VIEWED -> {
                    bookmarkReader?.currentPage?.let { page ->
                        page.editionGuid?.let { guid ->
                            val options = ContentOptions()
                            options.pageType = "template"
                            SdkManagerInstance.sdkManager?.readerManager?.contentManager
                                ?.getEdition(guid, options, EditionRequestCallback(this))
                        }
                    }
                }
                ActionName.OPEN_CUSTOM_VIEW -> {
                    val params = action?.params
                    // Only a CUSTOM_VIEW equal to PageBrowser is consumed here, returning true
                    // without calling the parent. Everything else falls through to
                    // super.handleAction.
                    if (params != null && params.containsKey(ActionParam.CUSTOM_VIEW)) {
                        val view = params[ActionParam.CUSTOM_VIEW]
                        if (view is String && view.isNotEmpty() && view == "PageBrowser") {
                            openMyContent("PageBrowser")
                            return true
                        }
                    }
                }
                else -> {}
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(ContentException( ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }
        return super.handleAction(action)
    }

    override fun setupViews() {
        // readerView must be found here for openBookmarks to be able to show it. bookmarksShown is
        // set before the parent sets up its views.
        readerView = findViewById(readerFragmentTarget)
        bookmarksShown = true
        super.setupViews()
    }

    companion object {
        /**
         * Lets code outside the instance set the edition whose details addEditionParams attaches
         * to actions.
         */
        fun setCurrentEdition(instance: BookmarkedEditionReaderActivity, edition: ReaderEdition?) {
            instance.mCurrentEdition = edition
        }
    }
}
