/*
 * The my-content browser of the published-editions reader: as MyContentBrowserFragment, with each
 * bookmarked page dated by its published edition (its display date) when the feed lists it.
 */
package com.sollario.timessdk.ui.fragment.reader.contentbrowser

import com.sollario.reader_sdk.component.listener.IBrowsable
import com.sollario.reader_sdk.component.`object`.content.PageBrowserPage
import com.sollario.timessdk.SdkManagerInstance

class PublishedMyContentBrowserFragment : MyContentBrowserFragment() {
    override fun buildPageBrowserPage(browsable: IBrowsable?): PageBrowserPage {
        val page = super.buildPageBrowserPage(browsable)
        val guid = browsable?.editionGuid ?: return page
        val manager = SdkManagerInstance.sdkManager?.publishedEditionsManager ?: return page
        manager.findEditionByGuid(guid, manager.findEditionsModel(null, guid))?.displayDate?.let { page.date = it }
        return page
    }
}
