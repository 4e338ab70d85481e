/*
 * Builds the texts of a share from the app's templates (string resources with {{{placeholders}}}):
 * getText is the subject line of a shared page, toText the body for a kind of share; buildText
 * fills a template with the share's values and the config's copyright line.
 */
package com.sollario.timessdk.util

import android.content.Context
import com.sollario.configlib.model.ConfigModel
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

class ReaderShareTemplate(private val context: Context, private val configModel: ConfigModel?, private val share: ReaderShare) {

    fun getText(): String? = context.getString(R.string.share_template_pageTitle)

    fun toText(type: SharedTypes): String? = buildText(context.getString(when (type) {
        SharedTypes.TemplateArticle -> R.string.share_template_article
        SharedTypes.TemplateSection -> R.string.share_template_section
        SharedTypes.EditionPage -> R.string.share_template_editionPage
    }))

    /** The template with each {{{name}}} replaced by the share's value (empty when it has none), blank lines left out. */
    fun buildText(template: String?): String? {
        val values = mapOf(
            "title" to share.title, "shareLink" to share.shareLink, "sectionName" to share.sectionName,
            "id" to share.id, "byline" to share.byline, "date" to share.date, "pageNumber" to share.pageNumber,
            "editionName" to share.editionName, "publicationName" to share.publicationName,
            "copyright" to configModel?.app?.copyrightText
        )
        return template?.let { Regex("\\{\\{\\{(\\w+)\\}\\}\\}").replace(it) { m -> values[m.groupValues[1]].orEmpty() } }
            ?.lines()?.map { it.trim() }?.filter { it.isNotEmpty() }?.joinToString("\n")
    }
}
