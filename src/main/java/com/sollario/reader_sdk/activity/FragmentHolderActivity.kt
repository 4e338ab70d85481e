/*
 * Shows one fragment, named by the intent extra "fragment_class", under a toolbar titled by
 * "fragment_title"; the intent's extras become the fragment's arguments.
 */
package com.sollario.reader_sdk.activity

import androidx.fragment.app.Fragment
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

open class FragmentHolderActivity : BaseToolbarActivity() {

    override fun getLayout(): Int = R.layout.ps_activity_fragment_holder

    /** The fragment shown when the intent names none. */
    protected open fun getDefaultFragmentClass(): String? = null

    override fun doPostOnCreate(isRecreated: Boolean) {
        super.doPostOnCreate(isRecreated)
        title = intent.getStringExtra(EXTRA_FRAGMENT_TITLE) ?: getString(R.string.app_name)
        if (isRecreated) return
        val className = intent.getStringExtra(EXTRA_FRAGMENT_CLASS) ?: getDefaultFragmentClass() ?: return
        val fragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, className)
        fragment.arguments = intent.extras
        showFragment(fragment)
    }

    fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.fragment_holder_target, fragment).commit()
    }

    companion object {
        const val EXTRA_FRAGMENT_CLASS = "fragment_class"
        const val EXTRA_FRAGMENT_TITLE = "fragment_title"
    }
}
