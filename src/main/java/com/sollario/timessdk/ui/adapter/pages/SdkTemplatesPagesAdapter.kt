/*
 * The template reader's pages, one fragment per page group: an article or section page is drawn
 * by TemplatePageFragment, an advert page with adverts by TemplateAdvertImage, a PDF page by
 * TemplatePdfPage (in double-page mode: the front cover alone, spreads, the rear cover alone).
 * Each page gets the reader's content delegate.
 */
package com.sollario.timessdk.ui.adapter.pages

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.sollario.reader_sdk.adapter.reader.PagesAdapter
import com.sollario.reader_sdk.component.`object`.content.template.TemplatePage
import com.sollario.timessdk.ui.fragment.reader.content.TemplateAdvertImage
import com.sollario.timessdk.ui.fragment.reader.content.TemplateDpsPageFragment
import com.sollario.timessdk.ui.fragment.reader.content.TemplatePageFragment
import com.sollario.timessdk.ui.fragment.reader.content.TemplatePdfCoverFragment
import com.sollario.timessdk.ui.fragment.reader.content.TemplatePdfPage
import com.sollario.timessdk.ui.fragment.reader.content.TemplatePdfRearCoverFragment
import com.sollario.timessdk.util.IContentDelegate

open class SdkTemplatesPagesAdapter(fm: FragmentManager, var contentDelegate: IContentDelegate?) : PagesAdapter(fm) {

    override fun createFragment(position: Int): Fragment {
        val group = pageGroups[position]
        val page = group.page as? TemplatePage
        return when (page?.originalTemplateName) {
            "page_pdf", "replica_pdf_page", "pdf" -> when {
                !doublePageMode -> TemplatePdfPage().also { it.contentDelegate = contentDelegate }
                position == 0 && !group.isDualPage -> TemplatePdfCoverFragment().also { it.contentDelegate = contentDelegate }
                position == pageGroups.lastPageIndex && !group.isDualPage ->
                    TemplatePdfRearCoverFragment().also { it.contentDelegate = contentDelegate }
                else -> TemplateDpsPageFragment().also { it.contentDelegate = contentDelegate }
            }
            "advert", "advert_html", "advert_pdf", "jpeg" ->
                (if (page.adverts.isNullOrEmpty()) TemplatePageFragment() else TemplateAdvertImage())
                    .also { it.contentDelegate = contentDelegate }
            else -> TemplatePageFragment().also { it.contentDelegate = contentDelegate }
        }
    }
}
