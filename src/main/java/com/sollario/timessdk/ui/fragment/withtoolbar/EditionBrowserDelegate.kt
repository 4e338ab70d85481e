/*
 * What the parts of a reader with toolbar (reader, bookmark reader, nav bars, popovers) ask of
 * the fragment hosting them, besides the content delegate's values: close the overlay on top,
 * the edition read, the page shown, and open a page in the bookmark reader.
 */
package com.sollario.timessdk.ui.fragment.withtoolbar

import com.sollario.reader_sdk.component.`object`.content.BaseReaderPage
import com.sollario.reader_sdk.component.`object`.content.PageCollection
import com.sollario.reader_sdk.component.`object`.content.template.TemplatePage
import com.sollario.timessdk.util.IContentDelegate

interface EditionBrowserDelegate : IContentDelegate {
    fun dismiss()

    fun getCurrentPageCollection(): PageCollection?

    fun openBookmark(page: TemplatePage?)

    fun getCurrentPage(): BaseReaderPage?
}
