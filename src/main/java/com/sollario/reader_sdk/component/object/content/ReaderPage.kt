/*
 * A page of a replica (or any non-popup) edition, as the reader shows it.
 */
package com.sollario.reader_sdk.component.`object`.content

open class ReaderPage : BaseReaderPage()
