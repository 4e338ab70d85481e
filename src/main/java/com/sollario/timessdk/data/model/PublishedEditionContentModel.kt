/*
 * The contents of a downloaded published edition, loaded for the reader: the template edition
 * with its sections and pages.
 */
package com.sollario.timessdk.data.model

import com.sollario.reader_sdk.component.`object`.content.template.TemplateEdition
import java.io.Serializable

class PublishedEditionContentModel(val editionGuid: String?, val edition: TemplateEdition?) : Serializable
