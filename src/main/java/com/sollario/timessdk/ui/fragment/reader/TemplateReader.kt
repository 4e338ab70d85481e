/*
 * Reader fragment for template editions. It routes reader actions to page jumps, custom views or
 * re-broadcast actions, and works out which page group to open once the edition has loaded. Before
 * the content counts as ready it loads the template sections and pullouts from the local database.
 * It also builds the page browser and shares pages or articles. Loading runs onCollectionObtained,
 * then obtainSections, then obtainPullouts, then onContentsObtained. pendingSectionId and
 * pendingPageId are read by getPostLoadPageJumpNum and doPostLoadPageJump, and mPreviousPage is
 * saved to shared preferences under the edition guid so BackToSection can return to it.
 */
package com.sollario.timessdk.ui.fragment.reader

import listeners.PageRunnable
import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.adapter.reader.PagesAdapter
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.`object`.content.BaseContent
import com.sollario.reader_sdk.component.`object`.content.BaseReaderPage
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.PageCollection
import com.sollario.reader_sdk.component.`object`.content.PageGroups
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.reader_sdk.component.`object`.content.ReaderPage
import com.sollario.reader_sdk.component.`object`.content.ReaderSection
import com.sollario.reader_sdk.component.`object`.content.template.TemplateEdition
import com.sollario.reader_sdk.component.`object`.content.template.TemplatePage
import com.sollario.reader_sdk.component.`object`.content.template.TemplatePullout
import com.sollario.reader_sdk.component.`object`.content.template.TemplateSection
import com.sollario.reader_sdk.fragment.BaseFragment
import com.sollario.reader_sdk.fragment.reader.PSReader
import com.sollario.reader_sdk.util.PSLanguageTranslations
import com.sollario.reader_sdk.util.PSUtils
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.timessdk.ui.adapter.pages.SdkTemplatesPagesAdapter
import com.sollario.timessdk.ui.fragment.reader.content.TemplatePageFragment
import com.sollario.timessdk.ui.fragment.reader.content.TemplatePdfPage
import com.sollario.timessdk.ui.fragment.reader.contentbrowser.TemplatePageBrowserContainerFragment
import com.sollario.timessdk.ui.fragment.reader.contentbrowser.TemplatePageBrowserFragment
import com.sollario.timessdk.ui.widget.carousel.TemplateCarouselView
import com.sollario.timessdk.util.IContentDelegate
import com.sollario.utilities.NetworkUtils
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

/**
 * Reader for template editions.
 */
open class TemplateReader : PSReader() {

    /**
     * Id of the page to reopen after a reload. setPostLoadPageJumpNum sets it from the current
     * page. getPostLoadPageJumpNum clears it and returns that page's number, so the jump follows
     * the page by id. It is ignored while pendingSectionId is set.
     */
    var pendingPageId: String? = null
    /**
     * Section hint checked before pendingPageId. While it is non-null, getPostLoadPageJumpNum
     * returns a page-group index rather than a page number, and doPostLoadPageJump skips the
     * number-to-index conversion. doPostLoadPageJump clears it after one use.
     */
    var pendingSectionId: String? = null
    /**
     * Handed to the pages adapter, told about "editionUpdate" custom views and asked for the
     * current edition when building share image URLs. It is cleared in onDestroy.
     */
    var contentDelegate: IContentDelegate? = null

    /**
     * Night-mode bits of the configuration at the last resume or change. onConfigurationChanged
     * compares against it to decide whether the page browser must be rebuilt.
     */
    var lastUiMode = 0

    override fun getLayout(): Int {
        return R.layout.fragment_reader_templates
    }

    /**
     * Returns true when a branch consumes the action. Branches that fall through, and any
     * exception (reported first), end in super.handleAction. A null action name goes straight to
     * the superclass.
     */
    override fun handleAction(action: Action?): Boolean {
        if (action == null) return super.handleAction(action)
        try {
            action.name?.let {
                when (it) {
                    Action.ActionName.SECTION_SELECTED -> {
                        // consumed without further handling
                        return true
                    }
                    Action.ActionName.ARTICLE_SELECTED -> {
                        //ARTICLE_SELECTED - select the page with the article in
                        if (action.params != null
                                && action.params.containsKey(Action.ActionParam.PAGE_GUID)) {
                            // A non-String PAGE_GUID throws here; the outer catch reports it and
                            // the action goes to the superclass.
                            val pid = action.getParam(
                                    Action.ActionParam.PAGE_GUID) as String
                            if (!TextUtils.isEmpty(pid)) {
                                // The jump result is returned as is, so a guid that matches
                                // nothing yields false and the superclass never sees the action.
                                // An empty guid falls through to super instead.
                                return jumpToArticleOrPage(action, pid)
                            }
                        }
                    }
                    Action.ActionName.OPEN_POPUP -> {
                        // The popup id is treated like a page or article guid. The branch returns
                        // true even when the id is missing or empty, so OPEN_POPUP never reaches
                        // the superclass.
                        if (action.params != null && action.params.isNotEmpty()) {
                            val pid = action.params[Action.ActionParam.POPUP_ID] as? String
                            if (pid != null && pid.isNotEmpty()) {
                                return jumpToArticleOrPage(action, pid)
                            }
                        }
                        return true
                    }
                    // After this branch the action continues to the superclass handler.
                    Action.ActionName.OPEN_MEDIA_OBJ -> {
                        if (action.params != null
                                && action.params.isNotEmpty()) {
                            action.params[Action.ActionParam.MEDIA_OBJECT]
                        }
                    }
                    Action.ActionName.ADD_BOOKMARK, Action.ActionName.REMOVE_BOOKMARK -> {
                        // From the bar the action names no page: the reader asks which page of a
                        // spread (bookmarkSavePageAction) and sends it again naming that page.
                        val pageGuid = action.params?.get(Action.ActionParam.PAGE_GUID) as? String
                        if (pageGuid == null) {
                            bookmarkSavePageAction(action)
                            return true
                        }
                        val page = mPageGroups.getPageById(pageGuid)
                        if (page != null) {
                            val bookmarks = ReaderManagerInstance.getInstance().bookmarkManager
                            if (it == Action.ActionName.ADD_BOOKMARK) bookmarks.toggleBookmark(page, mPageCollection, true, null)
                            else bookmarks.removeBookmark(page, mPageCollection, true, null)
                            return true
                        }
                    }
                    Action.ActionName.LOGIN_LOGOUT -> {
                        // When the flag is set, the reader resets to the first group and the
                        // action still goes on to the superclass.
                        if (resources.getBoolean(R.bool.returnToPageOneOnLogout)) {
                            goToIndex(0)
                        }
                    }
                    Action.ActionName.OPEN_CUSTOM_VIEW -> {
                        val params = action.params
                        // Only the names checked below are consumed. Any other CUSTOM_VIEW value,
                        // or an empty one, falls through to super.handleAction.
                        if (params != null && params.containsKey(Action.ActionParam.CUSTOM_VIEW)) {
                            val custom = params[Action.ActionParam.CUSTOM_VIEW]
                            if (!TextUtils.isEmpty(custom?.toString())) {
                                if (custom == "Home") {
                                    goToStartPage()
                                    return true
                                } else if (custom == Action.ActionName.TOGGLE_FIT_TO_WIDTH.configName) {
                                    val newAction = Action(Action.ActionName.TOGGLE_FIT_TO_WIDTH, TemplateReader::class.java.simpleName)
                                    newAction.addParam(Action.ActionParam.FIT_TO_WIDTH, params[Action.ActionParam.VALUE])
                                    SdkManagerInstance.sdkManager?.readerManager?.actionManager?.notify(newAction)
                                    return true
                                } else if (custom == Action.ActionName.TOGGLE_PAGE_MODE.configName) {
                                    // The same re-broadcast as for fit-to-width, except VALUE
                                    // keeps its key.
                                    val newAction = Action(Action.ActionName.TOGGLE_PAGE_MODE, TemplateReader::class.java.simpleName)
                                    newAction.addParam(Action.ActionParam.VALUE, params[Action.ActionParam.VALUE])
                                    SdkManagerInstance.sdkManager?.readerManager?.actionManager?.notify(newAction)
                                    return true
                                } else if (custom == "BackToSection") {
                                    // Two ways back. When the flag is set and a previous page is
                                    // stored, the code jumps to the last page among the first
                                    // pageCount pages whose id matches it, ignoring case.
                                    // Otherwise it goes to the first page that shares an article
                                    // with the current page. For example, if pages 3 and 7 both
                                    // carry the stored id, page 7 is chosen.
                                    if (resources.getBoolean(R.bool.showBackButtonFromSectionsOnly)
                                            && mPreviousPage != null) {
                                        // last page whose id matches the stored previous page
                                        val jumpToPage = (mPageCollection as TemplateEdition?)?.pages?.let {
                                            (0 until pageCount).map { p -> it[p] }
                                                    .lastOrNull { it.pageId?.equals(mPreviousPage?.pageId, true) ?: false }
                                        }
                                        // goToPage takes the page's own number, not a list or
                                        // group index.
                                        jumpToPage?.let { goToPage(it.pageNum) }
                                        // Cleared whether or not a match was found, so the next
                                        // BackToSection takes the article-matching path.
                                        mPreviousPage = null
                                    } else {
                                        try {
                                            if (mCurrentPage != null) {
                                                // The scan runs from the first group, so the
                                                // earliest page holding any of the current page's
                                                // articles wins.
                                                val page = findPageWithMatchingArticle()
                                                if (page != null && mPageGroups != null) {
                                                    // The matched page is converted to its group index,
                                                    // which is what goToIndex expects.
                                                    val idx = mPageGroups.getIndexForPage(page)
                                                    goToIndex(idx)
                                                }
                                            }
                                        } catch (e: Throwable) {
                                            // The failure is only reported; the branch still
                                            // returns true.
                                            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))

                                        }
                                    }
                                    return true
                                } else if (custom == "editionUpdate") {
                                    // Forwarded to the delegate and consumed even when no delegate
                                    // is set.
                                    contentDelegate?.applyAction(action)
                                    return true
                                } else if (custom == "BackToSectionPdf") {
                                    // Goes to group 0 without any page or article lookup.
                                    goToIndex(0)
                                    return true
                                }
                            }
                        }
                    }
                    // Rewrites the URI request as an OPEN_CUSTOM_VIEW action. A null params map
                    // falls through to the superclass.
                    Action.ActionName.OPEN_URI -> {
                        if (action.params != null) {
                            val items = action.params
                            val uri = items[Action.ActionParam.URI] as? String

                            var customView = items[Action.ActionParam.CUSTOM_VIEW] as? String
                            if (customView == null) {
                                // The view is chosen from the URI when none is given. A URI ending
                                // in ".pdf" gets "pdfFragment" when the flag is on and "browser"
                                // otherwise, and anything else gets "webview". endsWith is
                                // case-sensitive, so "file.PDF" resolves to "webview".
                                customView = if (uri != null && uri.endsWith(".pdf")) {
                                    if (resources.getBoolean(R.bool.flag_reader_openPdfLinksInFragment))
                                        "pdfFragment"
                                    else "browser"
                                } else {
                                    "webview"
                                }
                                // The chosen view is written back into the params so the new
                                // action carries it.
                                items[Action.ActionParam.CUSTOM_VIEW] = customView
                            }
                            val newAction = Action(Action.ActionName.OPEN_CUSTOM_VIEW,
                                    TemplateReader::class.java.simpleName, items)
                            // Adds the edition's application guid to the new action.
                            addDefaultParams(newAction)
                            ReaderManagerInstance.getInstance().actionManager.notify(newAction)
                            return true
                        }
                    }
                    else -> {
                        // handled by the superclass
                    }
                }
            }
        } catch (e: Throwable) {
            // After the report, control still reaches the superclass handler below.
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, TemplateReader::class.java.simpleName, e))
        }

        return super.handleAction(action)
    }

    /**
     * Tries three searches in order, and on a hit records and saves the previous page before
     * jumping. The first is a scan of the page groups for "article"-level pages whose articles
     * match the guid. The second is a scan of the edition pages for article-template pages holding
     * that article guid. The third matches the page id alone. It returns true after a jump, and
     * false when nothing matches, the guid is empty, the pages are missing or an error occurs.
     */
    fun jumpToArticleOrPage(action: Action, pageGuid: String): Boolean {
        try {
            if (!TextUtils.isEmpty(pageGuid)) {
                //Check all article pages
                var pageGroupCount = 0
                // pageGroupCount is the group index passed to goToIndex. It goes up once per
                // group, whichever side matched.
                for (g in mPageGroups) {

                    //Check Left
                    if (g.hasLeft()) {
                        val p = g.left
                        if (p is TemplatePage) {
                            if ("article".equals(p.level, true)) {
                                val articles = p.articles
                                if (articles != null && articles.isNotEmpty()) {
                                    for (a in articles) {
                                        // The page-id test sits inside the article loop, so here
                                        // it counts only for pages that list at least one article.
                                        if (pageGuid.equals(a.articleGuid, true) || p.pageId.equals(pageGuid, true)) {
                                            // The previous page is recorded before goToIndex, so
                                            // it still points at the page being left.
                                            updatePreviousPage(action, pageGuid)
                                            savePreviousPageId()
                                            goToIndex(pageGroupCount)
                                            return true
                                        }
                                    }
                                }
                            }
                        }
                    }

                    //Check Right
                    if (g.hasRight()) {
                        // The right page gets the same test as the left; a left-side hit returns
                        // before the right side is checked.
                        val p = g.right
                        if (p is TemplatePage) {
                            if ("article".equals(p.level, true)) {
                                val articles = p.articles
                                if (articles != null && articles.isNotEmpty()) {
                                    for (a in articles) {
                                        if (pageGuid.equals(a.articleGuid, true) || p.pageId.equals(pageGuid, true)) {
                                            updatePreviousPage(action, pageGuid)
                                            savePreviousPageId()
                                            goToIndex(pageGroupCount)
                                            return true
                                        }
                                    }
                                }
                            }
                        }

                    }
                    pageGroupCount++
                }

                //returns page to which we should jump
                var targetPage: BaseReaderPage? = null
                if (mPageCollection != null) {
                    // A collection that is not a TemplateEdition throws here; the catch reports it
                    // and returns false.
                    val pages = (mPageCollection as TemplateEdition).pages
                    if (pages != null) {
                        val pageCount = pages.size

                        //Check for article set on page
                        if (pageCount > 0) {
                            for (p in pages) {
                                var isTemplateArticle = false
                                var isMatchedTemplateArticle = false
                                if (p is TemplatePage) {

                                    //Check if article level page
                                    if ("templateArticle".equals(p.originalTemplateName, true) || "page_pdf".equals(p.originalTemplateName, true)) {
                                        isTemplateArticle = true

                                        //Get articles and check for article match
                                        val pArticles = p.articles
                                        if (pArticles != null && pArticles.isNotEmpty()) {
                                            for (a in pArticles) {
                                                if (pageGuid.equals(a.articleGuid, true)) {
                                                    isMatchedTemplateArticle = true
                                                    break
                                                }
                                            }
                                        }
                                    }
                                }
                                //If template article with matching articles set as jump page
                                if (isTemplateArticle && isMatchedTemplateArticle) {
                                    // The first matching page in list order wins.
                                    targetPage = p
                                    break
                                }
                            }
                        }

                        //Fallback to page guid match
                        if (targetPage == null) {
                            // Fallback: the first page whose id equals the guid, ignoring case,
                            // whether or not it lists articles.
                            for (p in pages) {
                                if (pageGuid != null && pageGuid.equals(p.pageId, true)) {
                                    targetPage = p
                                    break
                                }
                            }
                        }

                        //Update and store target page or return false
                        if (targetPage != null) {
                            updatePreviousPage(action, pageGuid)
                            savePreviousPageId()
                            // This search works on the flat page list; the jump target is the
                            // position (page group) that holds the page.
                            goToIndex(mPageGroups.getIndexForPage(targetPage))
                            return true
                        } else {
                            return false
                        }
                    }
                }
            }

            //Do not know how to process - let another method handle
            return false
        } catch (e: Throwable) {
            // Any failure during the search is reported and treated as no match.
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, "TemplateReader", e))

            return false
        }

    }

    /**
     * Sets mPreviousPage before a jump. Without a PAGE_NUM param it becomes the current page. With
     * an Int PAGE_NUM, a dual-page group gives its left page for 1. Any other value gives the
     * right page, or the left page when there is no right. For example, PAGE_NUM 2 on a spread
     * yields the right page. A non-Int value leaves mPreviousPage unchanged.
     */
    fun updatePreviousPage(action: Action, pageGuid: String?) {
        try {
            if (mPageCollection != null && (mPageCollection as TemplateEdition).pages != null) {
                var pageNum: Number? = null
                // A null params map throws here; the exception is printed and mPreviousPage is
                // left as it was.
                if (!action.params.containsKey(Action.ActionParam.PAGE_NUM)) {
                    //previous page set

                    mPreviousPage = mCurrentPage
                } else {
                    val pageNumParam = action.params[Action.ActionParam.PAGE_NUM]

                    if (pageNumParam is Int) {
                        pageNum = pageNumParam
                    }
                    if (pageNum != null) {
                        val number = pageNum.toInt()
                        mPreviousPage = if (mCurrentPageGroup.isDualPage && number == 1) {
                            mCurrentPageGroup.left
                        } else {
                            if (mCurrentPageGroup.hasRight()) mCurrentPageGroup.right else mCurrentPageGroup.left
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }

    }

    final override fun getPopups(): PageGroups? {
        return null // popups are not used
    }

    /**
     * Only a change in the night-mode bits acts. lastUiMode is updated first, so repeated calls
     * with the same mode do nothing.
     */
    final override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        try {
            val uiMode = newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK
            if (lastUiMode != uiMode) {
                lastUiMode = uiMode

                // rebuild an open page browser for the new night mode
                try {
                    val fm = parentFragmentManager
                    // With no page browser in the container, the method returns without building
                    // one.
                    val existingFrag = fm.findFragmentById(R.id.pageBrowser_container) ?: return
                    val ft = fm.beginTransaction()
                    ft.remove(existingFrag)
                    ft.commit()
                    // Runs the removal at once, so the container is empty before showPageBrowser
                    // posts the new browser.
                    fm.executePendingTransactions()
                } catch (e: Throwable) {
                    ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
                    // When the removal fails, no new browser is built.
                    return
                }

                // Rebuilds the browser for the current page and broadcasts its visibility.
                showPageBrowser(R.id.pageBrowser_container)
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, TemplateReader::class.java.simpleName, e))
        }

    }

    /**
     * Does nothing, so no popup list opens from this reader.
     */
    final override fun openPopupsList(article: BaseReaderPage) {

    }

    /**
     * When the double-page prompt is enabled, the code picks a message from the action and lets
     * the user choose a page. ADD_BOOKMARK and REMOVE_BOOKMARK prefer a non-empty translation over
     * the string resource, DOWNLOAD_PAGE has its own message, and any other action gets the
     * deleted-page message. When the prompt is disabled, both pages of the current group are
     * toggled directly. On error the base implementation runs instead.
     */
    final override fun bookmarkSavePageAction(action: Action) {
        try {
            if(!resources.getBoolean(R.bool.flags_disable_doublePagePrompt)) {
                val translations = PSLanguageTranslations.getInstance()
                val name = action.name
                var isBM = true
                var msg: String
                // isBM stays true only for the two bookmark actions.
                when (name) {
                    Action.ActionName.ADD_BOOKMARK -> {
                        msg = getString(R.string.reader_dialog_selectPage_message_bookmark)
                        if (translations != null && PSUtils.isValidString(translations.dpsDescriptionBookmark)) {
                            msg = translations.dpsDescriptionBookmark
                        }
                    }
                    Action.ActionName.REMOVE_BOOKMARK -> {
                        msg = getString(R.string.reader_dialog_selectPage_message_bookmark_remove)
                        if (translations != null && PSUtils.isValidString(translations.dpsDescriptionRemoveBookmark)) {
                            msg = translations.dpsDescriptionRemoveBookmark
                        }
                    }
                    Action.ActionName.DOWNLOAD_PAGE -> {
                        msg = getString(R.string.reader_dialog_selectPage_message_page_downloaded)
                        isBM = false
                    }
                    else -> {
                        msg = getString(R.string.reader_dialog_selectPage_message_page_deleted)
                        isBM = false
                    }
                }

                promptForDoublePage(mPageCollection, isBM, msg, action)
            } else {
                //Bookmark both pages
                val name = action.name
                // In the no-prompt path, any action other than add or remove bookmark is passed
                // with isBM false.
                val isBM = name == Action.ActionName.ADD_BOOKMARK || name == Action.ActionName.REMOVE_BOOKMARK
                if(mCurrentPageGroup != null) {
                    if(mCurrentPageGroup.left != null) {
                        // Each side is toggled on its own, so a single-page group toggles just its
                        // left page.
                        ReaderManagerInstance.getInstance().bookmarkManager.toggleBookmark(mCurrentPageGroup.left, pageCollection, isBM, null)
                    }
                    if(mCurrentPageGroup.right != null) {
                        ReaderManagerInstance.getInstance().bookmarkManager.toggleBookmark(mCurrentPageGroup.right, pageCollection, isBM, null)
                    }
                }
            }
        } catch(e: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, TemplateReader::class.java.simpleName, e))

            // The fallback runs only after a failure here.
            super.bookmarkSavePageAction(action)
        }
    }

    /**
     * A section hint takes precedence. The section is found by id, ignoring case, and the result
     * is the index of the first page group holding a page of that section's name that is a pullout
     * or not a section cover. For example, a cover in group 4 and its first story in group 5 give
     * 5. With only a page id, it returns that page's number. Otherwise super decides.
     */
    final override fun getPostLoadPageJumpNum(): Int {
        try {
            if (!TextUtils.isEmpty(pendingSectionId)) {
                // use section jump hint to jump to section if available
                val section = (mPageCollection as TemplateEdition?)?.templateSections?.find {
                    it.id.equals(pendingSectionId, true)
                }
                if (section != null) {
                    (mPageCollection as TemplateEdition?)?.pageGroups?.let {
                        for (idx in 0 until it.size) {
                            for (page in it[idx].pages) {
                                if (page is TemplatePage) {
                                    val isSectionPage = "templateSection".equals(page.originalTemplateName, true)
                                    // Section names match ignoring case. A "templateSection" cover
                                    // page is skipped unless it is a pullout.
                                    if (page.section.equals(section.name, true) && (page.isPullout || !isSectionPage)) {
                                        return idx
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (pendingPageId?.isNotEmpty() == true) {
                val page = mPageGroups.getPageById(pendingPageId)
                // Cleared before the null check, so an id that is not found is tried only once.
                pendingPageId = null
                if(page != null) {
                    return page.pageNum
                }
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, TemplateReader::class.java.simpleName, e))

        }

        return super.getPostLoadPageJumpNum()
    }

    /**
     * Besides the base jump number, stores the current page id, so the next getPostLoadPageJumpNum
     * resolves the target by id.
     */
    final override fun setPostLoadPageJumpNum(jumpNum: Int) {
        super.setPostLoadPageJumpNum(jumpNum)
        try {
            val currentPage = mCurrentPage
            if (currentPage != null) {
                pendingPageId = currentPage.pageId
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }

    }

    /**
     * super receives the edition first. When sections are already present, opening is tracked and
     * loading continues at once. Otherwise the sections and pullouts are loaded first and the same
     * steps run in the callback. alreadyTrackedOpening is reset each time, so every obtained
     * collection tracks an opening.
     */
    final override fun onCollectionObtained(pageCollection: PageCollection?) {
        val templateEdition = pageCollection as TemplateEdition?
        super.onCollectionObtained(templateEdition)

        try {
            if (templateEdition != null) {
                val templateSections = templateEdition.templateSections
                if (templateSections != null && templateSections.isNotEmpty()) {
                    alreadyTrackedOpening = false
                    trackEditionOpened()
                    onContentsObtained(templateEdition)
                    return
                }
            }

            //Template sections not set up yet - fetch them before continuing with the load
            obtainSections(templateEdition, object : IContentManager.IContentListListener<BaseContent> {
                // The delivered list holds the pullouts and is not needed here; the edition
                // already holds the loaded data.
                override fun deliverContent(content: List<BaseContent>?) {
                    alreadyTrackedOpening = false
                    trackEditionOpened()
                    onContentsObtained(templateEdition)
                }
            })
        } catch (e: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, TemplateReader::class.java.simpleName, e))

        }

    }

    /**
     * Bridges the base signature to the TemplateEdition overload below.
     */
    final override fun obtainSections(pageCollection: PageCollection?, listener: IContentManager.IContentListListener<BaseContent>?) {
        obtainSections(pageCollection as TemplateEdition?, listener)
    }

    final override fun savePSConfig(): Boolean {
        return false
    }

    /**
     * Queries the database only when the sections are null. Results are split into sections and
     * pullouts and assigned only when the result is non-empty, so an empty result leaves the
     * sections null and isContentReady false. If the SDK instance or its content manager is
     * absent, nothing is queried and the listener is never called.
     */
    fun obtainSections(templateEdition: TemplateEdition?, listener: IContentManager.IContentListListener<BaseContent>?) {
        try {
            if (templateEdition?.templateSections == null) {
                SdkManagerInstance.sdkManager?.readerManager?.contentManager?.getTemplateSectionsFromDb(templateEdition?.editionGuid, mContentOptions, object : IContentManager.IContentListListener<BaseContent> {
                    override fun deliverContent(content: List<BaseContent>?) {
                        val sections = ArrayList<TemplateSection>()
                        val pullouts = ArrayList<TemplatePullout>()
                        try {
                            // A non-empty result sets the pullouts too, even to an empty list.
                            // That non-null value makes obtainPullouts skip its own query.
                            if (content != null && !content.isEmpty()) {
                                for (bc in content) {
                                    if (bc is TemplateSection) {
                                        sections.add(bc)
                                    } else if (bc is TemplatePullout) {
                                        pullouts.add(bc)
                                    }
                                }
                                templateEdition?.templateSections = sections
                                templateEdition?.templatePullouts = pullouts
                            }
                        } catch (e: Throwable) {
                            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, TemplateReader::class.java.simpleName, e))
                        }

                        // Runs even after an exception while sorting the results, so the listener
                        // still gets called.
                        obtainPullouts(templateEdition, listener)
                    }
                })
                return
            }
            //Already have sections - continue with the pullouts
            obtainPullouts(templateEdition, listener)
        } catch(e: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, TemplateReader::class.java.simpleName, e))
        }

    }

    /**
     * Queries pullouts only when none are set, keeps just the TemplatePullout items, and assigns
     * them only for a non-empty result. The listener always receives the filtered list, which may
     * be empty. When pullouts already exist, they are delivered synchronously.
     */
    fun obtainPullouts(templateEdition: TemplateEdition?, listener: IContentManager.IContentListListener<BaseContent>?) {
        if (templateEdition?.templatePullouts == null) {
            SdkManagerInstance.sdkManager?.readerManager?.contentManager?.getTemplatePulloutsFromDb(templateEdition?.editionGuid, mContentOptions, object : IContentManager.IContentListListener<BaseContent> {
                override fun deliverContent(content: List<BaseContent>?) {
                    val pullouts = ArrayList<TemplatePullout>()
                    if (content != null && !content.isEmpty()) {
                        for (bc in content) {
                            if (bc is TemplatePullout) {
                                pullouts.add(bc)
                            }
                        }
                        templateEdition?.templatePullouts = pullouts
                    }
                    listener?.deliverContent(pullouts)
                }
            })
        } else {
            if (listener != null) {
                // Reaching this branch means the edition and its pullouts are non-null.
                listener.deliverContent(templateEdition.templatePullouts)
            }
        }
    }

    /**
     * Returns the first page, in group order, that shares an article guid with the current page.
     * The guids are compared with ==, which is case-sensitive. Every page and the current page are
     * cast to TemplatePage, so any other page type throws, which is reported and gives null.
     */
    fun findPageWithMatchingArticle(): TemplatePage? {
        try {
            if (mPageGroups != null) {
                for (g in mPageGroups) {
                    val pages = g.pages
                    for (p in pages) {
                        val pg = p as TemplatePage
                        val pgArticles = pg.articles
                        if (pgArticles != null) {
                            for (a in pgArticles) {
                                //Find matching article on selected page
                                val articleGuid = a.articleGuid
                                val currentArticles = (mCurrentPage as TemplatePage).articles
                                if (currentArticles != null) {
                                    for (currentArticle in currentArticles) {
                                        if (currentArticle.articleGuid == articleGuid) {
                                            //Match found
                                            return pg
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }

        return null
    }

    /**
     * After the base defaults, adds the edition's application guid when it is non-empty. A null
     * action or a non-template collection adds nothing, and a bad cast is reported.
     */
    override fun addDefaultParams(action: Action?) {
        super.addDefaultParams(action)
        if (action != null) {
            try {
                val applicationGuid = (mPageCollection as TemplateEdition?)?.applicationGuid
                if (applicationGuid != null && applicationGuid.isNotEmpty()) {
                    action.addParam(Action.ActionParam.APPLICATION_GUID, applicationGuid)
                }
            } catch (e: Throwable) {
                ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))

            }

        }
    }

    override fun createPagesAdapter(): PagesAdapter {
        // Child fragments get the same content delegate as this reader.
        return SdkTemplatesPagesAdapter(childFragmentManager, contentDelegate)
    }

    /**
     * Applies the post-load jump once content, pager and adapter exist. It returns the jump number
     * used, or -1 when no jump was applied. Failures are routed to readerLoadFailure.
     */
    final override fun doPostLoadPageJump(): Int{
        try {
            if (hasContent()) {
                val firstPageIndex = mPageGroups.firstPageIndex
                val lastPageIndex = mPageGroups.getLastPageIndex()

                //Jump to page
                val jumpToPage = getPostLoadPageJumpNum()
                if (mViewPager != null && mViewPager.adapter != null && mPagesAdapter != null) {
                    // A jump happens for any non-negative target, and also on first load even when
                    // the target is -1.
                    if (jumpToPage > -1 || mIsFirstLoad) {
                        // a section jump already resolved to a page group index
                        val page = if (pendingSectionId == null) mPageGroups.getIndexForPnum(jumpToPage) else jumpToPage
                        pendingSectionId = null
                        // Reversed groups swap the bounds. For example, firstPageIndex 9 and
                        // lastPageIndex 0 give the range 0..9.
                        if (if (mPageGroups.isReversed) page in lastPageIndex..firstPageIndex else page in firstPageIndex..lastPageIndex) {
                            if (mViewPager.currentItem != page) {
                                mViewPager.currentItem = page
                            }
                            if (mCurrentPageIndex != page) {
                                // onPageChanged runs only when the index differs; otherwise the
                                // posted refresh updates the visible fragment.
                                onPageChanged(page, false)
                            } else {
                                mViewPager?.post { refreshCurrentFragment(this) }
                            }
                        } else {
                            // An out-of-range target keeps the current index, or the first index
                            // if none is set yet.
                            onPageChanged(if (mCurrentPageIndex > -1) mCurrentPageIndex else firstPageIndex, false)
                        }
                        // Cleared so the same jump is not applied again on a later load.
                        clearPostLoadPageJumpNum()
                        return jumpToPage
                    }

                }
            }
        } catch (e: Throwable) {
            readerLoadFailure(ContentException(ContentException.Reason.EXCEPTION, TemplateReader::class.java.simpleName, e))
        }

        return -1
    }

    /**
     * Configures the generic page browser for the page's group. arg_pagenum is the 1-based group
     * index. Sections are built only when the edition has template sections. They come from
     * pageBrowserSections, which maps 0-based page indexes to names, when that exists, and
     * otherwise from the "templateSection" pages in the page list.
     */
    fun buildPageBrowserFragment(pageGroups: PageGroups, page: BaseReaderPage, fragArgs: Bundle): TemplatePageBrowserFragment {

        val fragment = createPageBrowserFragment()
        val idx = pageGroups.getIndexForPage(page)
        fragArgs.putInt("arg_pagenum", 1 + idx)
        fragArgs.putString("arg_edition_id", (mPageCollection as TemplateEdition?)?.editionGuid)
        fragment.arguments = fragArgs
        fragment.setPageCollection(mPageCollection as ReaderEdition?)
        val psStyleSettings = SdkManagerInstance.sdkManager?.configModel?.appStyle?.readerSettings?.styleSettings
        fragment.applyStyleSettings(psStyleSettings)
        //Show/Hide X button
        fragment.setShowClose(resources.getBoolean(R.bool.browser_pages_showClose))
        fragment.setShowTopTitle(false)
        fragment.setShowTopStrip(false)
        fragment.setShowDividers(false)
        fragment.setEnableSkipBtns(false)  //Disabled in the browser
        fragment.setApplyTopMargin(false)  //Disabled in the browser
        fragment.setApplyItemDecoration(true)

        fragment.disableHeadlineResize(false)

        fragment.showPageTitles = false
        (fragment.mImageCarouselView as? TemplateCarouselView)?.setShowPageTitles(false)
        fragment.setShowPageNumbers(false)
        val pages = pageGroups.pageList
        if ((mPageCollection as TemplateEdition?)?.templateSections != null) {
            val sections = ArrayList<ReaderSection>()
            val mappedSections = (mPageCollection as TemplateEdition?)?.pageBrowserSections
            if (mappedSections != null) {
                for (index in 0 until mappedSections.size()) {
                    val key = mappedSections.keyAt(index)
                    val value = mappedSections.get(key)
                    val readerSection = ReaderSection()
                    readerSection.name = value
                    readerSection.id = value
                    // Keys are 0-based, so key 4 named "News" gives startPage 5 and target "5".
                    // The name is used as the id too.
                    readerSection.startPage = key + 1
                    readerSection.target = (key + 1).toString()
                    sections.add(readerSection)
                }
            } else {
                for (p in pages) {
                    if (p is TemplatePage) {
                        if ("templateSection".equals(p.originalTemplateName, true)) {
                            val readerSection = ReaderSection()
                            readerSection.name = p.section
                            readerSection.id = p.id
                            // The position is 1-based, found by indexOf, which returns the first
                            // equal entry in the list.
                            readerSection.startPage = pages.indexOf(p) + 1
                            readerSection.target = (pages.indexOf(p) + 1).toString()
                            sections.add(readerSection)
                        }
                    }
                }
            }
            sections.trimToSize()
            fragment.setSections(sections)
        }
        fragment.setPages(pages)

        return fragment
    }

    /**
     * Open so subclasses can supply their own browser fragment; the builder above configures
     * whatever it returns.
     */
    open fun createPageBrowserFragment(): TemplatePageBrowserFragment {
        return TemplatePageBrowserFragment()
    }

    /**
     * Builds the tabbed browser used for replica PDF editions. Article-level pages are looked up
     * in the edition's article list and other pages in its section pages. pageNumber is that
     * 1-based position, or 1 when the list is missing.
     */
    fun buildPageBrowserContainer(selectedPage: BaseReaderPage, bundle: Bundle): TemplatePageBrowserContainerFragment {
        var pageNumber = 0
        val articles = (selectedPage as TemplatePage).level.equals("article", true)
        val sections = if (articles) (mPageCollection as TemplateEdition?)?.articles else (mPageCollection as TemplateEdition?)?.sectionPages
        if (sections != null) {
            pageNumber = sections.getIndexForPage(selectedPage)
        }
        val fragment = createPageBrowserContainer()
        fragment.arguments = bundle
        fragment.edition = mPageCollection as TemplateEdition?
        if (fragment.initialized) {
            fragment.selectTab(fragment.defaultTab)
        }
        fragment.pageNumber = pageNumber + 1
        //Show the correct tab: 1 for article pages, 0 otherwise
        fragment.defaultTab = if (articles) TemplatePageBrowserContainerFragment.TAB_ARTICLES else TemplatePageBrowserContainerFragment.TAB_PAGES
        fragment.headerVisible = true
        fragment.header?.visibility = View.VISIBLE
        fragment.closeVisible = resources.getBoolean(R.bool.browser_pages_showClose)
        fragment.closeButton?.visibility = if (fragment.closeVisible) View.VISIBLE else View.GONE
        fragment.titleVisible = false
        fragment.titleView?.visibility = View.GONE
        // The container gets this reader through a provider lambda rather than a field copy.
        fragment.readerRef = PageRunnable { this }
        return fragment
    }

    /**
     * Open so subclasses can supply their own container; buildPageBrowserContainer configures it.
     */
    open fun createPageBrowserContainer(): TemplatePageBrowserContainerFragment {
        return TemplatePageBrowserContainerFragment()
    }

    /**
     * Picks the browser for the first page of the current group. Replica PDF editions that have
     * both articles and section pages get the tabbed container, and everything else gets the
     * generic browser. Only Exception is caught here.
     */
    final override fun showPageBrowser(containerResId: Int) {
        try {
            val pageGroups = (mPageCollection as TemplateEdition?)?.pageGroups
            if (pageGroups != null) {

                val bundle = Bundle()
                bundle.putBoolean("arg_manual_load", true)
                // A group without a page makes the !! below throw, and the outer catch reports it.
                val selectedPage = pageGroups[getCurrentPageIndex()].page

                val fragment: BaseFragment

                if (isReplicaPdfBrowserPage(selectedPage!!)) {
                    fragment = buildPageBrowserContainer(selectedPage, bundle)
                } else {
                    fragment = buildPageBrowserFragment(pageGroups, selectedPage, bundle)
                }

                try {
                    // Posted to the root view, so the swap runs after this method returns.
                    mRootView.post { replaceFragment(this, containerResId, fragment) }
                } catch (e: Throwable) {
                    ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))

                }

                //broadcast visibility state
                val action = Action(Action.ActionName.PAGEBROWSER_VISBILITY_CHANGED, javaClass.simpleName)
                action.addParam(Action.ActionParam.VISIBILITY, View.VISIBLE)
                addPageParams(action, mCurrentPage)
                addDefaultParams(action)
                SdkManagerInstance.sdkManager?.readerManager?.actionManager?.notify(action)
            }
        } catch (e: Exception) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))

        }

    }

    /**
     * True only for a REPLICA_PDF edition with a TemplatePage selected and both its articles and
     * section pages non-empty.
     */
    fun isReplicaPdfBrowserPage(selectedPage: BaseReaderPage): Boolean {
        return ((mPageCollection as TemplateEdition?)?.editionType == ReaderEdition.EditionType.REPLICA_PDF
                && selectedPage is TemplatePage
                && (mPageCollection as TemplateEdition?)?.articles != null && !(mPageCollection as TemplateEdition).articles.isEmpty()
                && (mPageCollection as TemplateEdition?)?.sectionPages != null && !(mPageCollection as TemplateEdition).sectionPages.isEmpty())
    }

    /**
     * Shares the page only when the visible fragment is a template or PDF page and either the flag
     * allows all types or the page uses one of the three article templates. With a first full
     * article, the article is shared and the method returns without calling super. Otherwise a
     * page title, description, link and thumbnail are built. All other cases, and errors, fall
     * through to the superclass.
     */
    override fun doSharePage(page: BaseReaderPage?) {
        try {
            if (usable() && page is TemplatePage) {
                val currentFragment = mPagesAdapter.getExistingFragment(mViewPager.currentItem)
                val isPageFragment = (currentFragment is TemplatePageFragment
                        || currentFragment is TemplatePdfPage)
                if (isPageFragment && (resources.getBoolean(R.bool.flags_reader_allowShareAllPageTypes)
                                || page.originalTemplateName == "templateArticle" || (page.originalTemplateName == "page_pdf") || (page.originalTemplateName == "replica_pdf_page"))) {
                    val fullArticles = page.fullArticles
                    val firstArticle = fullArticles?.firstOrNull()
                    var imageUrl: String? = null
                    if (firstArticle != null) {
                        var imageDownloaded = false
                        val sdkManager = SdkManagerInstance.sdkManager
                        if (sdkManager != null) {
                            imageDownloaded = sdkManager.isEditionDownloaded((mPageCollection as TemplateEdition?)?.editionGuid)
                        }
                        val sharingManager = ReaderManagerInstance.getInstance().sharingManager
                        val articleURL: String?
                        if (ReaderManagerInstance.getInstance().securityManager.isLoggedIn && NetworkUtils.isNetworkAvailable(context)) {
                            articleURL = firstArticle.uniqueId
                        } else if (!TextUtils.isEmpty(firstArticle.shareLink)) articleURL = firstArticle.shareLink else {
                            val articleLink = getString(R.string.defaults_sharing_articleLink)
                            articleURL = articleLink.replace("{{{articleId}}}", firstArticle.uniqueId ?: firstArticle.articleGuid, false)
                        }
                        val articleName = firstArticle.headline
                        val subject = firstArticle.editionGuid
                        if (sdkManager != null) {
                            // The image is taken from the first article image, with its small
                            // version passed as well; sdkManager decides which one to use.
                            imageUrl = sdkManager.getShareImageUrl(firstArticle.images?.getOrNull(0)?.image,
                                    firstArticle.images?.getOrNull(0)?.imageSmall, imageDownloaded, (contentDelegate?.getEdition() as TemplateEdition?)?.editionGuid)
                        }
                        // "<br />" tags in the headline become spaces before it is used as the
                        // share title.
                        sharingManager.share(activity, articleName?.replace("<br />", " "), "", articleURL, parseThumbnailUri(articleName, subject, imageUrl), mRootView)
                        return
                    }
                    val pNum = page.pageNum
                    // The title is built as "<publication or name>, <display name> - Page <n>",
                    // for example "X, Y - Page 3".
                    val articleName = (if (mPageCollection is ReaderEdition) (mPageCollection as TemplateEdition).publicationName else (mPageCollection as TemplateEdition?)?.name) + ", " +
                            (mPageCollection as TemplateEdition?)?.displayName + " - Page " + pNum
                    val content = page.pageContent
                    val description = getShareDescription(content)
                    val articleURL = getShareLink(content)
                    // With no link in the page content, the endpoint manager builds one from the
                    // edition guid and page number.
                    val linkAdjusted = if (TextUtils.isEmpty(articleURL)) ReaderManagerInstance.getInstance().endpointManager.getShareLink(page.editionGuid, pNum).toString() else articleURL
                    if (!TextUtils.isEmpty(page.thumbnailUrl)) {
                        imageUrl = page.thumbnailUrl.replace("https://origin.", "https://", false)
                    }
                    // The page JPG endpoint is used only when there is no thumbnail URL and an
                    // iosPid is present.
                    val thumbnail = if (imageUrl == null && !TextUtils.isEmpty(page.iosPid)) {
                        ReaderManagerInstance.getInstance().endpointManager.getPageJpgEndpoint(page.iosPid, page.lastModified)
                    } else imageUrl?.let { Uri.parse(it) }
                    if (thumbnail != null) {
                        // The page id names the shared image, with "image" used when it is null.
                        share(thumbnail, articleName, description, linkAdjusted, page.pageId ?: "image")
                    } else {
                        ReaderManagerInstance.getInstance().sharingManager.share(activity, articleName, description, linkAdjusted, null as Uri?, mRootView)
                    }
                    return
                }
            }
        } catch (e: Exception) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, TemplateReader::class.java.simpleName, e))

        }

        super.doSharePage(page)
    }

    /** The share text of a page's content: its text without markup, at most 200 characters. */
    fun getShareDescription(content: String?): String? {
        val text = content?.replace(Regex("<[^>]*>"), " ")?.replace(Regex("\\s+"), " ")?.trim()
        return if (text.isNullOrEmpty()) null else text.take(200)
    }

    /** The first link in a page's content, or null. */
    fun getShareLink(content: String?): String? {
        return content?.let { Regex("https?://[^\\s\"'<>]+").find(it)?.value }
    }

    /**
     * Open so subclasses can build the share thumbnail from the headline and edition. Here a Uri
     * is returned only when the thumbnail flag is off and the URL is non-empty.
     */
    open fun parseThumbnailUri(headline: String?, editionGuid: String?, imageUrl: String?): Uri? {
        if (!resources.getBoolean(R.bool.flags_disable_sharePageThumbnail) && imageUrl != null && !TextUtils.isEmpty(imageUrl)) {
            return Uri.parse(imageUrl)
        }
        return null
    }

    /**
     * Refreshes the visible template page and resyncs lastUiMode, so onConfigurationChanged
     * compares against the mode in effect at resume.
     */
    final override fun onResume() {
        super.onResume()
        try {
            if (mPagesAdapter != null) {
                val currentFragment = mPagesAdapter.getExistingFragment(mViewPager.currentItem)
                if (currentFragment is TemplatePageFragment) {
                    currentFragment.refreshContent()
                }
            }
            lastUiMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        } catch (e: Throwable) {
            e.printStackTrace()
        }

    }

    /**
     * Arriving on a section cover clears and saves the previous page, so BackToSection does not go
     * back past it. The template name comparison here is case-sensitive. The visible template
     * fragment is then refreshed, and failures go to readerLoadFailure.
     */
    override fun onPageChanged(targetPage: Int, fromUser: Boolean) {
        super.onPageChanged(targetPage, fromUser)
        try {
            if (mCurrentPage is TemplatePage) {
                if ("templateSection" == (mCurrentPage as TemplatePage).originalTemplateName) {
                    try {
                        //Clear previous page as we are on a section page
                        mPreviousPage = null
                        savePreviousPageId()
                    } catch (e: Throwable) {
                        ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, TemplateReader::class.java.simpleName, e))
                    }

                }
            }
            if (mPagesAdapter != null) {
                val currentFragment = mPagesAdapter.getExistingFragment(mViewPager.currentItem)
                if (currentFragment is TemplatePageFragment) {
                    currentFragment.refreshContent()
                }
            }
        } catch (e: Throwable) {
            readerLoadFailure(ContentException(ContentException.Reason.EXCEPTION, TemplateReader::class.java.simpleName, e))

        }

    }

    override fun onDestroy() {
        // Cleared before super so no teardown step reaches the delegate.
        contentDelegate = null
        super.onDestroy()
    }

    /**
     * The content is also not ready until the sections are non-null; an empty section list still
     * counts as ready.
     */
    final override fun isContentReady(pageCollection: PageCollection?): Boolean {
        val templateEdition = pageCollection as TemplateEdition?
        return super.isContentReady(templateEdition) && templateEdition?.templateSections != null
    }

    /**
     * Writes the previous page id to the "editions_jumpIndexes" preferences under the edition
     * guid. commit writes synchronously. A null id makes SharedPreferences remove the key.
     */
    fun savePreviousPageId() {
        try {
            var applicationContext: Context? = null
            val rm = ReaderManagerInstance.getInstance()
            if (rm != null) {
                applicationContext = rm.applicationContext
            }
            if (applicationContext != null) {
                val pref = applicationContext.getSharedPreferences("editions_jumpIndexes", Context.MODE_PRIVATE)
                if (pref != null) {
                    val editor = pref.edit()
                    if (editor != null) {
                        editor.putString((mPageCollection as TemplateEdition?)?.editionGuid, mPreviousPage?.pageId)?.commit()
                    }
                }
            }
        } catch (e: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, TemplateReader::class.java.simpleName, e))

        }

    }

    /**
     * Replaces a page in the groups, keeping the old fullArticles when the new copy has none. When
     * the replaced page is at the current index, onPageChanged runs again so the visible fragment
     * refreshes. An empty or missing group list means nothing happens.
     */
    final override fun updatePageContent(page: ReaderPage?) {
        if (page != null) {
            try {
                if (mPageGroups != null && mPageGroups.size > 0) {
                    val oldPage: BaseReaderPage? = mPageGroups.getPageById(page.id)
                    if (oldPage != null) {
                        if (page is TemplatePage) {
                            if ((oldPage as TemplatePage).fullArticles != null && page.fullArticles == null) {
                                page.fullArticles = oldPage.fullArticles
                            }
                        }
                    }
                    // setPage returns the page's group index, or a negative value that skips the
                    // refresh.
                    val pageIndex = mPageGroups.setPage(page)
                    if (pageIndex > -1 && mCurrentPageIndex == pageIndex) {
                        onPageChanged(pageIndex, false)
                    }
                }
            } catch (e: Throwable) {
                ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, TemplateReader::class.java.simpleName, e))

            }
        }

    }

    companion object {

        /**
         * Static helper used from a posted runnable; it refreshes only a TemplatePageFragment at
         * the pager's current item.
         */
        fun refreshCurrentFragment(reader: TemplateReader) {
            try {
                if (reader.mPagesAdapter != null) {
                    val currentFragment = reader.mPagesAdapter.getExistingFragment(reader.mViewPager.currentItem)
                    if (currentFragment is TemplatePageFragment) {
                        currentFragment.refreshContent()
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }

        }

        /**
         * Removes any fragment in the container synchronously, then replaces it with a faded
         * transaction. Because the transaction is on the back stack, Back pops the browser. It
         * then broadcasts BLOCK_READER_TOUCH with FLAG true, so reader touches stay blocked while
         * the browser shows.
         */
        fun replaceFragment(reader: TemplateReader, containerId: Int, fragment: BaseFragment) {
            //Swap the page browser into the container
            try {
                // The container is in the parent's view hierarchy, so the parent fragment manager
                // is used.
                val fm = reader.parentFragmentManager
                val frag = fm.findFragmentById(containerId)
                var ft = fm.beginTransaction()
                if (frag != null) {
                    ft.remove(frag)
                    ft.commit()
                    fm.executePendingTransactions()
                }
                ft = fm.beginTransaction()
                ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                ft.replace(containerId, fragment, null)
                ft.addToBackStack(null)
                ft.commit()

                //block reader touches while the browser is shown
                val action = Action(Action.ActionName.BLOCK_READER_TOUCH, reader.javaClass.simpleName)
                action.addParam(Action.ActionParam.FLAG, java.lang.Boolean.TRUE)
                // This param is filled from the edition's id field.
                action.addParam(Action.ActionParam.EDITION_GUID, (reader.mPageCollection as TemplateEdition?)?.id)
                reader.addPageParams(action, reader.mCurrentPage)
                reader.addDefaultParams(action)
                SdkManagerInstance.sdkManager?.readerManager?.actionManager?.notify(action)
            } catch (e: Throwable) {
                ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, reader.javaClass.simpleName, e))

            }

        }
    }
}
