/*
 * Shows a web page in a WebView: "url" names it, "arg_enableCookies" lets it keep cookies and
 * "arg_doubletap" allows double-tap zoom.
 */
package com.sollario.reader_sdk.fragment

import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import com.sollario.reader_sdk.R

/**
 * setupArguments runs in onCreate, before any view exists, so setupViews can apply the flags it
 * read to the WebView, and loadContent then loads the URL. Without a "url" argument the view stays
 * empty.
 */
open class WebViewFragment : BaseFragment() {
    var url: String? = null
    var enableCookies = false
    var doubleTap = true
    var webView: WebView? = null

    override fun getLayout(): Int = R.layout.fragment_webview

    override fun setupArguments(arguments: Bundle?) {
        url = arguments?.getString("url")
        enableCookies = arguments?.getBoolean("arg_enableCookies") ?: false
        // Double-tap zoom stays on when the argument or the whole bundle is missing.
        doubleTap = arguments?.getBoolean("arg_doubletap", true) ?: true
    }

    override fun setupViews(rootView: View?) {
        webView = rootView?.findViewById(R.id.webview)
        webView?.let {
            // CookieManager is a process-wide singleton, so this choice also applies to every
            // other WebView in the app.
            CookieManager.getInstance().setAcceptCookie(enableCookies)
            it.webViewClient = WebViewClient()
            it.settings.javaScriptEnabled = true
            it.settings.setSupportZoom(doubleTap)
        }
    }

    override fun loadContent() {
        url?.let { webView?.loadUrl(it) }
    }
}
