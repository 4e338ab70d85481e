/*
 * What a template reader's parts (reader, pages, nav bars, bookmark reader) ask of the screen that
 * hosts them: the edition read, the current section, a page group's index, the space the toolbars
 * take over and under a page, the app id, placeholder images (Base64 JPEG), a published edition,
 * and a popover opened from an action's params. TemplateReaderActivity and
 * EditionsWithToolbarFragment each give one.
 */
package com.sollario.timessdk.util

import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.`object`.content.PageCollection
import com.sollario.reader_sdk.component.`object`.content.template.TemplatePage
import com.sollario.reader_sdk.component.`object`.content.template.TemplateSection
import com.sollario.timessdk.data.model.PublishedEdition

interface IContentDelegate {
    fun getEdition(): PageCollection?

    fun getCurrentSection(): TemplateSection?

    fun getPageGroupIndex(id: String?): Int

    /** Space under the page: the larger of its footer config height and the footer shown. */
    fun getPageHeight(page: TemplatePage?): Int

    /** Space over the page: the larger of its header config height and the header shown. */
    fun getPageHeightWithNavBar(page: TemplatePage?): Int

    /** The footer config height for the page, else the height of the footer shown. */
    fun getPageHeightFallback(page: TemplatePage?): Int?

    /** The header config height for the page, else the height of the header shown. */
    fun getPageOffset(page: TemplatePage?): Int?

    fun applyAction(action: Action?)

    fun getAppId(): String?

    fun getPlaceholderImageBase64(): String?

    fun getVideoPlaceholderImageBase64(): String?

    fun getPublishedEdition(editionGuid: String?): PublishedEdition?
}
