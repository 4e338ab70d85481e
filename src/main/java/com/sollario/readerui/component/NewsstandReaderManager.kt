/*
 * The reader manager of the newsstand app: the reader SDK's manager as the newsstand screens start
 * it (MainActivity installs it; MultiPublicationFragment starts it when the SDK is not up).
 */
package com.sollario.readerui.component

import android.app.Application
import com.sollario.reader_sdk.ReaderManager

open class NewsstandReaderManager(application: Application?) : ReaderManager(application)
