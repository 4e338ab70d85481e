/*
 * What is shared from a template edition: a story's title, link, section, id, byline and date, or
 * a page's number, with the edition's and publication's names.
 */
package com.sollario.timessdk.util

data class ReaderShare(
    val title: String? = null,
    val shareLink: String? = null,
    val sectionName: String? = null,
    val id: String? = null,
    val byline: String? = null,
    val date: String? = null,
    val pageNumber: String? = null,
    val editionName: String? = null,
    val publicationName: String? = null
)
