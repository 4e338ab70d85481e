/*
 * The bookmarks list: content rows (pages, articles) as the base adapter shows them; a tap on a row
 * goes to the click listener, which may hand the row's item to clickHandler.
 */
package com.sollario.readerui.component.adapter

import android.view.View

open class BookmarksAdapter(
    clickListener: View.OnClickListener?,
    touchBlockerListener: View.OnClickListener?,
    val shareListener: View.OnClickListener?
) : BasicContentAdapter(clickListener, touchBlockerListener) {

    /** Given a tapped row's item. */
    var clickHandler: ((Any) -> Unit)? = null
}
