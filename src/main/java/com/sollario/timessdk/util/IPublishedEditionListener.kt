/*
 * Told how a published edition's download goes: its progress, the downloaded edition, or why it
 * failed.
 */
package com.sollario.timessdk.util

import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.template.TemplateEdition

fun interface IPublishedEditionListener {
    fun progress(editionGuid: String?, progress: Int, max: Int) {}

    fun downloaded(edition: TemplateEdition?)

    fun failed(e: ContentException) {}
}
