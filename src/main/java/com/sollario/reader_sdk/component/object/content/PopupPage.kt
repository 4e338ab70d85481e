/*
 * A page shown as a popup over the reader (e.g. a bookmarked popup story).
 */
package com.sollario.reader_sdk.component.`object`.content

open class PopupPage : BaseReaderPage()
