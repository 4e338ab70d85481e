/*
 * The app's launcher: brings the reader SDK up (with the newsstand's reader manager) and shows the
 * home screen, or the fragment named by the intent extra "fragment_class" as FragmentHolderActivity
 * does. Its launcher handler shows the edition dialog the newsstand's long press asks for.
 */
package com.sollario.readerui.fragment

import com.sollario.CustomSollaRioEditionFragment
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.activity.FragmentHolderActivity
import com.sollario.readerui.component.NewsstandReaderManager

class MainActivity : FragmentHolderActivity() {

    val savedLauncherHandler: LauncherHandler = LauncherHandler(this)

    override fun getDefaultFragmentClass(): String = CustomSollaRioEditionFragment::class.java.name

    override fun createReaderManager(): ReaderManager = NewsstandReaderManager(application)
}
