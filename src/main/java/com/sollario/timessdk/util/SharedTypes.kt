/*
 * The kinds of things shared from a template edition: a story, a section page, an edition page.
 */
package com.sollario.timessdk.util

enum class SharedTypes { TemplateArticle, TemplateSection, EditionPage }
