/*
 * The editions browser for published editions: as EditionsBrowserFragment, with each
 * PublishedEdition's pullouts as its sub-pages.
 */
package com.sollario.timessdk.ui.fragment.reader.contentbrowser

import com.sollario.reader_sdk.component.listener.IBrowsable
import com.sollario.reader_sdk.component.`object`.content.template.TemplatePullout
import com.sollario.timessdk.data.model.PublishedEdition

class PublishedEditionsBrowserFragment : EditionsBrowserFragment() {
    override fun pulloutsOf(page: IBrowsable?): List<TemplatePullout?>? =
        (page as? PublishedEdition)?.pullouts ?: super.pulloutsOf(page)
}
