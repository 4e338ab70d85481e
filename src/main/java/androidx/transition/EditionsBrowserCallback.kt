/*
 * The app's own callback (not a library class) that hands over the editions loaded for the
 * editions browser: result(pages) with the list, or null when it could not be had.
 */
package androidx.transition

import com.sollario.reader_sdk.component.listener.IBrowsable

fun interface EditionsBrowserCallback {
    fun result(pages: List<IBrowsable>?)
}
