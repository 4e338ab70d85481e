/*
 * Shows the PDF document at "url" in the PDF view; "arg_doubletap" allows double-tap zoom.
 */
package com.sollario.reader_sdk.fragment.simple

import android.os.Bundle
import android.view.View
import com.pdftron.pdf.PDFViewCtrl
import com.sollario.reader_sdk.R
import com.sollario.reader_sdk.fragment.BaseFragment

/**
 * Reads the url and double-tap flag from the arguments, applies the flag to the PDF view found in
 * setupViews, and opens the url asynchronously in loadContent, so setupViews has to run first. A
 * missing url or view opens nothing.
 */
open class PdfFragment : BaseFragment() {
    var url: String? = null
    var doubleTap = true
    var pdfView: PDFViewCtrl? = null

    override fun getLayout(): Int = R.layout.fragment_pdf

    override fun setupArguments(arguments: Bundle?) {
        url = arguments?.getString("url")
        // Missing arguments keep double-tap zoom on.
        doubleTap = arguments?.getBoolean("arg_doubletap", true) ?: true
    }

    override fun setupViews(rootView: View?) {
        pdfView = rootView?.findViewById(R.id.pdf_view)
        pdfView?.setAllowDoubleTapZoom(doubleTap)
    }

    override fun loadContent() {
        url?.let { pdfView?.openUrlAsync(it, null, null, null) }
    }
}
