/*
 * A PDF page of a template edition (page_pdf, replica_pdf_page) shown on its own: the template
 * double-page fragment with one page.
 */
package com.sollario.timessdk.ui.fragment.reader.content

open class TemplatePdfPage : TemplateDpsPageFragment()
