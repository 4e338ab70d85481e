/*
 * The template reader of the published-edition screen: an edition of the app's published feed,
 * read from the local store once downloaded. Screens of the app extend it (their own sharing).
 */
package com.sollario.timessdk.ui.fragment.reader

open class PublishedTemplateReader : TemplateReader()
