/*
 * Told a template edition's contents once loaded, or why they could not be.
 */
package com.sollario.timessdk.util

import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.template.TemplateEdition

fun interface ITemplateEditionListener {
    fun loaded(edition: TemplateEdition?)

    fun failed(e: ContentException?) {}
}
