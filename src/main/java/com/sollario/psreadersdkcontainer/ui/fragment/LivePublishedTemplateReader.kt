/*
 * Shares the current reader page through a custom path when it is shown by one of the template or
 * PDF page fragments, and otherwise hands the page to the inherited share. Article and section
 * templates build their share text from the first article's headline, an image URI from that
 * article's first image, and a body rendered by a ReaderShare template. Other edition pages build
 * their text and an optional thumbnail image from page data. Both paths pass a link, built by
 * filling placeholders in a string resource, to the reader's sharing manager and then return. Any
 * exception is reported, and the default share runs instead.
 */
package com.sollario.psreadersdkcontainer.ui.fragment

import android.net.Uri
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.`object`.content.BaseReaderPage
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.template.TemplateArticle
import com.sollario.reader_sdk.component.`object`.content.template.TemplateEdition
import com.sollario.reader_sdk.component.`object`.content.template.TemplatePage
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.timessdk.data.model.PublishedEdition
import com.sollario.timessdk.ui.fragment.reader.PublishedTemplateReader
import com.sollario.timessdk.ui.fragment.reader.content.TemplateDpsPageFragment
import com.sollario.timessdk.ui.fragment.reader.content.TemplatePageFragment
import com.sollario.timessdk.ui.fragment.reader.content.TemplatePdfCoverFragment
import com.sollario.timessdk.ui.fragment.reader.content.TemplatePdfPage
import com.sollario.timessdk.ui.fragment.reader.content.TemplatePdfRearCoverFragment
import com.sollario.timessdk.util.ReaderShare
import com.sollario.timessdk.util.ReaderShareTemplate
import com.sollario.timessdk.util.SharedTypes
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

class LivePublishedTemplateReader : PublishedTemplateReader() {

    /**
     * The custom share runs when four conditions all hold: the fragment is usable, the pager's
     * current fragment is one of five template types, the page is a TemplatePage, and either the
     * allow-all flag is set or the template name is templateArticle, page_pdf or replica_pdf_page.
     * A templateSection page therefore reaches the article branch only when the allow-all flag
     * resource is true.
     */
    override fun doSharePage(page: BaseReaderPage?) {
        try {
            //Custom image share / url picker for template name pages
            if(usable()) {
                // The displayed fragment is looked up by pager position among the fragments the
                // adapter already holds, and only its runtime type is checked.
                val currentFragment = mPagesAdapter.getExistingFragment(mViewPager.currentItem)
                if(currentFragment is TemplatePageFragment || currentFragment is TemplatePdfPage || currentFragment is TemplatePdfCoverFragment || currentFragment is TemplatePdfRearCoverFragment || currentFragment is TemplateDpsPageFragment) {
                    if(page is TemplatePage) {
                        if(resources.getBoolean(R.bool.flags_reader_allowShareAllPageTypes) || page.getOriginalTemplateName() == "templateArticle" || page.getOriginalTemplateName() == "page_pdf" || page.getOriginalTemplateName() == "replica_pdf_page") {
                            val sdkManager = SdkManagerInstance.sdkManager
                            // isOffline is true only when an SDK manager exists and reports the
                            // page collection's edition as available. It is passed to
                            // getShareImageUrl together with the current edition guid.
                            val isOffline = sdkManager != null && sdkManager.isEditionDownloaded((mPageCollection as TemplateEdition?)?.editionGuid)
                            // The page id is used as the share id, as the image title, and in
                            // place of {{{pageId}}} in the link.
                            val shareTitle = page.getId()
                            val configModel = SdkManagerInstance.sdkManager?.configModel
                            // Resolved through the content delegate by the page's own edition
                            // guid. It is null when there is no delegate, which leaves editionName
                            // null.
                            val publishedEdition: PublishedEdition? =
                                contentDelegate?.getPublishedEdition(page.getEditionGuid())
                            val shareText: String?
                            val shareBody: String?
                            val shareImage: Uri?
                            if(page.getOriginalTemplateName() == "templateArticle" || page.getOriginalTemplateName() == "templateSection") {
                                // The record type follows the template name: templateArticle gives
                                // SharedTypes.TemplateArticle, and templateSection gives
                                // SharedTypes.TemplateSection.
                                val sharedType = if(page.getOriginalTemplateName() == "templateArticle") SharedTypes.TemplateArticle else SharedTypes.TemplateSection
                                // Only the first full article is used. An empty list makes get(0)
                                // throw, and the catch below then reports the error and falls back
                                // to the default share.
                                val article: TemplateArticle? = page.getFullArticles()?.get(0)
                                // Literal "<br />" tags become a space, so "Storm<br />hits"
                                // becomes "Storm hits". A missing headline gives "".
                                shareText = article?.getHeadline()?.replace("<br />", " ") ?: ""
                                // The image URI is built from the headline, the article's edition
                                // guid, and a share URL chosen from the first image's large and
                                // small variants.
                                shareImage = parseThumbnailUri(
                                    article?.getHeadline(),
                                    article?.getEditionGuid(),
                                    SdkManagerInstance.sdkManager?.getShareImageUrl(
                                        article?.getImages()?.getOrNull(0)?.getImage(),
                                        article?.getImages()?.getOrNull(0)?.getImageSmall(),
                                        isOffline,
                                        (contentDelegate?.getEdition() as TemplateEdition?)?.editionGuid)
                                )
                                val customShare = ReaderShare(
                                    title = shareText,
                                    shareLink = article?.getShareLink(),
                                    sectionName = article?.getSectionName(),
                                    id = article?.getId(),
                                    byline = article?.getByline(),
                                    date = article?.getDateCreated(),
                                    pageNumber = page.getPageNum().toString(),
                                    editionName = publishedEdition?.getName(),
                                    publicationName = (mPageCollection as TemplateEdition?)?.name)
                                val customShareTemplate = ReaderShareTemplate(requireContext(), configModel, customShare)
                                shareBody = customShareTemplate.toText(sharedType)
                            } else {
                                //General edition page
                                val sharedType = SharedTypes.EditionPage
                                val customShare = ReaderShare(
                                    sectionName = contentDelegate?.getCurrentSection()?.name,
                                    id = shareTitle,
                                    date = page.getDate(),
                                    pageNumber = page.getPageNum().toString(),
                                    editionName = publishedEdition?.getName(),
                                    publicationName = (mPageCollection as TemplateEdition?)?.name
                                )
                                val customShareTemplate = ReaderShareTemplate(requireContext(), configModel, customShare)
                                shareText = customShareTemplate.buildText(customShareTemplate.getText())

                                //If displaying image, work out the image uri
                                shareImage = if(resources.getBoolean(R.bool.flag_reader_attachImageToEditionShare)) parseThumbnailUri(
                                    shareTitle,
                                    page.getEditionGuid(),
                                    SdkManagerInstance.sdkManager?.getShareImageUrl(
                                        page.getThumbnailUrl(),
                                        page.getThumbnailUrl(),
                                        isOffline,
                                        (contentDelegate?.getEdition() as TemplateEdition?)?.editionGuid)) else null
                                shareBody = customShareTemplate.toText(sharedType)
                            }

                            // The link fills three placeholders. For example, page id "p5" and
                            // edition guid "e1" turn "{{{pageId}}}/{{{editionId}}}" into "p5/e1".
                            // {{{shortcode}}} becomes "" when there is no delegate. A null page id
                            // or edition guid throws at !!, and the catch then falls back to the
                            // default share. After a successful share the method returns and skips
                            // the inherited share.
                            ReaderManagerInstance.getInstance().getSharingManager().share(
                                getActivity(),
                                shareText,
                                shareBody,
                                getString(R.string.defaults_sharing_articleLink).replace("{{{pageId}}}", shareTitle!!).replace("{{{editionId}}}", page.getEditionGuid()!!).replace("{{{shortcode}}}", contentDelegate?.getAppId() ?: ""),
                                shareImage,
                                mRootView)
                            //Shared, return
                            return
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // The failure is wrapped as a ContentException and reported. Execution then continues
            // to the default share, so the user still gets a share attempt.
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }
        //Do default share action
        super.doSharePage(page)
    }

    /**
     * This fragment is removed from the reader's action observers after the base teardown. Any
     * Throwable is reported rather than rethrown.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            ReaderManagerInstance.getInstance().actionManager.removeObserver(this)
        } catch (e: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
        }
    }
}
