/*
 * The app's article screen: shows the article at the link given as "url" in a web view.
 * openArticle opens another article in a new screen, closing this one when asked.
 */
package com.tgam.articles

import android.content.Intent
import com.sollario.reader_sdk.activity.FragmentHolderActivity
import com.sollario.reader_sdk.fragment.WebViewFragment

open class ArticlesActivity : FragmentHolderActivity() {

    override fun getDefaultFragmentClass(): String? = WebViewFragment::class.java.name

    fun openArticle(article: String, closeCaller: Boolean) {
        startActivity(Intent(this, ArticlesActivity::class.java).putExtra("url", article))
        if (closeCaller) finish()
    }
}
