/*
 * The front cover of a template PDF edition in double-page mode: the first page, shown alone.
 */
package com.sollario.timessdk.ui.fragment.reader.content

open class TemplatePdfCoverFragment : TemplatePdfPage()
