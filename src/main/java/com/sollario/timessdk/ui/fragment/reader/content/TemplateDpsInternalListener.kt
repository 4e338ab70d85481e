/*
 * Wraps the load listener of a template PDF page: once the page group's pages are in, the page is
 * padded by the toolbars, then the caller hears; failures pass straight through.
 */
package com.sollario.timessdk.ui.fragment.reader.content

import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.PageGroup

class TemplateDpsInternalListener(
    val listener: IContentManager.IContentListener?,
    val pageGroup: PageGroup?,
    val fragment: TemplateDpsPageFragment
) : IContentManager.IContentListener {
    override fun contentLoadingCompleted() {
        fragment.applyPadding()
        listener?.contentLoadingCompleted()
    }

    override fun failed(e: ContentException?) {
        listener?.failed(e)
    }
}
