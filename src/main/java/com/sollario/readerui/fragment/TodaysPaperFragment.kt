/*
 * Hosts either the newsstand list or the user's library in one container, swapping them as child
 * fragments through the child fragment manager. A radio group drives the swap at runtime.
 * lastSelectedTag remembers which child was chosen last; it is saved to and restored from the
 * instance state Bundle, so that onPublicationsLoaded can bring back the same child once data
 * arrives. libraryFragment is filled in by ensureLibraryFragment, and until then
 * showLibraryFragment returns without doing anything. Every step passes any Throwable to
 * NewsstandManager.logException instead of letting it propagate.
 */
package com.sollario.readerui.fragment

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.readerui.component.NewsstandManager
import com.sollario.readerui.component.model.PublicationGroup
import com.sollario.readerui.widget.PSCustomRadioGroup
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

/**
 * TodaysPaperFragment - A hybrid fragment that can show either Newsstand or Library
 * based on user selection.
 */
class TodaysPaperFragment : BasePaperFragment(0) {

    var radioGroup: PSCustomRadioGroup? = null
    /**
     * Set by ensureLibraryFragment. While it is null, showLibraryFragment does nothing and
     * onPublicationsLoaded skips setPublications.
     */
    var libraryFragment: LibraryFragment? = null
    var settingsButton: View? = null

    override fun getLayout(): Int = R.layout.ps_fragment_todayspaper
    
    /**
     * Holds either "NewsstandFragmentTag" or "LibraryFragmentTag"; null means no choice has been
     * made yet, and onPublicationsLoaded treats that the same as the newsstand.
     */
    var lastSelectedTag: String? = null
    var hasRestoredTag = false

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            // The saved tag is read before super.onCreate runs, so it is already in place for any
            // work the superclass starts during creation. A Bundle without the key leaves the tag
            // null.
            if (savedInstanceState != null) {
                lastSelectedTag = savedInstanceState.getString("lastSelectedTag")
                hasRestoredTag = true
            }
        } catch (t: Throwable) {
            val exception = ContentException(ContentException.Reason.EXCEPTION, "TodaysPaperFragment")
            exception.setInternalException(t)
            NewsstandManager.logException(exception)
        }
        super.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves whatever tag is current at this moment. The newsstand tag is written only when its
        // transaction commits, so a save that comes before that commit keeps the previous choice.
        outState.putString("lastSelectedTag", lastSelectedTag)
        super.onSaveInstanceState(outState)
    }

    override fun createNewsstandFragment(): UIBaseFragment<*, *> = NewsstandFragment()

    override fun ensureLibraryFragment() {
        super.ensureLibraryFragment()
        try {
            var fragment: LibraryFragment? = null
            try {
                // Reuses a LibraryFragment that the child fragment manager already holds under
                // this tag, so a second instance is not created. If the lookup fails, or the
                // tagged fragment is not a LibraryFragment, the as? cast yields null and a new
                // instance is made.
                fragment = childFragmentManager.findFragmentByTag("LibraryFragmentTag") as? LibraryFragment
            } catch (t: Throwable) {
                val exception = ContentException(ContentException.Reason.EXCEPTION, "TodaysPaperFragment")
                exception.setInternalException(t)
                NewsstandManager.logException(exception)
            }
            if (fragment == null) {
                fragment = LibraryFragment()
            }
            libraryFragment = fragment
        } catch (t: Throwable) {
            val exception = ContentException(ContentException.Reason.EXCEPTION, "TodaysPaperFragment")
            exception.setInternalException(t)
            NewsstandManager.logException(exception)
        }
    }

    override fun createSwitchCallback(): (() -> Unit)? = null

    override fun getFragmentTag(): String? = null

    override fun onPublicationsLoaded(publicationGroup: PublicationGroup?, publications: HashMap<String, ArrayList<EditionGroup>>?) {
        try {
            // Any tag other than null or the newsstand tag brings back the library. For example, a
            // restored "LibraryFragmentTag" shows the library, while a first launch with a null
            // tag shows the newsstand.
            if (lastSelectedTag != null && lastSelectedTag != "NewsstandFragmentTag") {
                showLibraryFragment()
            } else {
                showNewsstandFragment()
            }
            // Publications reach the library even when the newsstand is the child on screen, so
            // the library already holds them when the user switches over.
            libraryFragment?.setPublications(publications)
        } catch (t: Throwable) {
            val exception = ContentException(ContentException.Reason.EXCEPTION, "TodaysPaperFragment")
            exception.setInternalException(t)
            NewsstandManager.logException(exception)
        }
    }

    fun initRadioGroup(view: View?) {
        try {
            val container = view?.findViewById<RelativeLayout>(R.id.ps_todaysPaper_radioGroupContainer)
            container?.let {
                radioGroup = it.findViewById<PSCustomRadioGroup>(R.id.ps_todaysPaper_radioGroup)
                radioGroup?.shouldBoldCheckedItem = true
                radioGroup?.setChangeListener { index, _ ->
                    when (index) {
                        0 -> {
                            showNewsstandFragment()
                        }
                        1 -> {
                            showLibraryFragment()
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            val exception = ContentException(ContentException.Reason.EXCEPTION, "TodaysPaperFragment")
            exception.setInternalException(t)
            NewsstandManager.logException(exception)
        }
    }
    
    /**
     * Show the Newsstand fragment (Today's Paper).
     */
    fun showNewsstandFragment() {
        try {
            // Returns silently when newsstandFragment is null.
            val fragment = newsstandFragment ?: return

            try {
                // Hands the child this fragment's newsstandManager, so both work on the same
                // instance.
                fragment.newsstandManager = this.newsstandManager
                val transaction = childFragmentManager.beginTransaction()
                // replace removes whatever child sits in the target container, so switching
                // through these methods leaves only the newly chosen child there.
                transaction.replace(
                    R.id.ps_todaysPaper_fragmentTarget,
                    fragment,
                    "NewsstandFragmentTag"
                )
                // Update our local state once the transaction is committed
                transaction.runOnCommit {
                    lastSelectedTag = "NewsstandFragmentTag"
                }
                // commit does not run the transaction at once, so lastSelectedTag keeps its
                // previous value until the runOnCommit block executes.
                transaction.commit()
            } catch (t: Throwable) {
                val exception = ContentException(ContentException.Reason.EXCEPTION, "TodaysPaperFragment")
                exception.setInternalException(t)
                NewsstandManager.logException(exception)
            }
        } catch (t: Throwable) {
            val exception = ContentException(ContentException.Reason.EXCEPTION, "TodaysPaperFragment")
            exception.setInternalException(t)
            NewsstandManager.logException(exception)
        }
    }
    
    /**
     * Show the Library fragment (user's library view).
     */
    fun showLibraryFragment() {
        try {
            val fragment = libraryFragment ?: return
            try {
                // Gives the library child the same newsstandManager instance that the newsstand
                // child receives.
                fragment.newsstandManager = this.newsstandManager
                // Update our local state immediately so it's available for saving
                lastSelectedTag = "LibraryFragmentTag"
                val transaction = childFragmentManager.beginTransaction()
                transaction.replace(
                    R.id.ps_todaysPaper_fragmentTarget,
                    fragment,
                    "LibraryFragmentTag"
                )
                // Also update once the transaction is committed
                transaction.runOnCommit {
                    lastSelectedTag = "LibraryFragmentTag"
                }
                transaction.commit()
            } catch (t: Throwable) {
                val exception = ContentException(ContentException.Reason.EXCEPTION, "TodaysPaperFragment")
                exception.setInternalException(t)
                NewsstandManager.logException(exception)
            }
        } catch (t: Throwable) {
            val exception = ContentException(ContentException.Reason.EXCEPTION, "TodaysPaperFragment")
            exception.setInternalException(t)
            NewsstandManager.logException(exception)
        }
    }

    override fun setupViews(view: View?) {
        super.setupViews(view)
        try {
            // Initialize radio group
            initRadioGroup(view)

            // This inner try logs a failure in the settings button lookup on its own, after the
            // radio group has already been set up.
            try {
                // Initialize settings button
                settingsButton = view?.findViewById<View>(R.id.ps_todaysPaper_settingsButton)
                settingsButton?.post { }
            } catch (t: Throwable) {
                val exception = ContentException(ContentException.Reason.EXCEPTION, "TodaysPaperFragment")
                exception.setInternalException(t)
                NewsstandManager.logException(exception)
            }
        } catch (t: Throwable) {
            val exception = ContentException(ContentException.Reason.EXCEPTION, "TodaysPaperFragment")
            exception.setInternalException(t)
            NewsstandManager.logException(exception)
        }
    }
}
