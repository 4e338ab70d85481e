/*
 * Pages of template editions given as a plain list (the bookmarked pages), one page a position,
 * shown in the pager as the template reader shows them.
 */
package com.sollario.timessdk.ui.adapter.pages

import androidx.fragment.app.FragmentManager
import com.sollario.reader_sdk.component.`object`.content.BaseReaderPage
import com.sollario.reader_sdk.component.`object`.content.PageGroups
import com.sollario.reader_sdk.component.reader.PSReaderPager
import com.sollario.timessdk.util.IContentDelegate

open class SdkPublishedTemplatesPagesAdapter(
    contentDelegate: IContentDelegate?,
    pages: List<BaseReaderPage>?,
    fm: FragmentManager,
    val pager: PSReaderPager?
) : SdkTemplatesPagesAdapter(fm, contentDelegate) {
    init {
        pageGroups = PageGroups(pages, false, false)
    }
}
