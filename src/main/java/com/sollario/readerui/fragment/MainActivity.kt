/*
 * The app's launcher: brings the reader SDK up and shows the home screen, or the fragment named by
 * the intent extra "fragment_class" as FragmentHolderActivity does.
 */
package com.sollario.readerui.fragment

import com.sollario.reader_sdk.activity.FragmentHolderActivity

class MainActivity : FragmentHolderActivity() {

    override fun getDefaultFragmentClass(): String = SettingsFragment::class.java.name
}
