/*
 * Shows the editions of the loaded publication group in a titled recycler and opens an edition
 * when one is tapped. When the group loads or updates, populateMagazines builds a new
 * MagazinesAdapter, fills it with the group's editions and binds it; onEditionLoaded finds the
 * matching edition by guid and scrolls to it. A tap marks the item selected, scrolls to it and
 * fetches the edition, and the listener hands the result on to open the reader or show a
 * no-connection dialog. A long press fetches the publication and passes the result to the host
 * activity's launcher handler, and the archive button opens the archives screen.
 */
package com.sollario.readerui.fragment

import android.content.Intent
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.sollario.psreadersdk.activity.archive.PSArchiveActivity as ArchivesActivity
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.content.ContentOptions
import com.sollario.reader_sdk.component.content.IContentManager.ContentCallback
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.reader_sdk.util.PSUtils
import com.sollario.readerui.component.NewsstandManager
import com.sollario.readerui.component.adapter.MagazinesAdapter
import com.sollario.readerui.component.model.PublicationGroup
import com.sollario.readerui.widget.PSTitledContentRecycler
import com.sollario.utilities.NetworkUtils
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

open class NewsstandFragment : BasePublicationFragment() {

    var magazinesContainerBox: View? = null
    /**
     * Views come from setupViews and the adapter from populateMagazines, so each can be null
     * before those run; every use checks first.
     */
    var magazinesRecycler: PSTitledContentRecycler? = null
    var magazinesAdapter: MagazinesAdapter? = null
    var archiveButton: View? = null


    /**
     * A null group is ignored; otherwise the adapter is rebuilt from scratch, so any earlier
     * selection in it is dropped.
     */
    final override fun onPublicationGroupLoaded(group: PublicationGroup?) {
        super.onPublicationGroupLoaded(group)

        if (group != null) {
            try {
                populateMagazines()
            } catch (e: Throwable) {
                NewsstandManager.reportError(ContentException(ContentException.Reason.EXCEPTION, TAG, e))
            }

        }
    }

    /**
     * The guid match ignores case and the first match wins; with no match the list is not
     * scrolled. Example: editions A, B, C with the loaded guid equal to B's posts a scroll to
     * index 1.
     */
    final override fun onEditionLoaded(publication: ReaderEdition?) {
        super.onEditionLoaded(publication)

        if (publication != null) {
            try {
                var selectedTabIndex = -1
                //Select the edition with the same guid (when re-fetching groups + pubs)
                if (magazinesAdapter != null && magazinesAdapter!!.items != null) {
                    for (i in 0 until magazinesAdapter!!.items.size) {
                        val item = magazinesAdapter!!.items[i] as ReaderEdition?
                        if (item != null && item.editionGuid != null && item.editionGuid!!.equals(publication.editionGuid, ignoreCase = true)) {
                            selectedTabIndex = i
                            break
                        }
                    }
                }

                if (selectedTabIndex > -1) {
                    mHandler?.post(ScrollToEditionRunnable(selectedTabIndex))
                }

            } catch (e: Throwable) {
                NewsstandManager.reportError(ContentException(ContentException.Reason.EXCEPTION, TAG, e))
            }

        }
    }

    final override fun getLayout(): Int {
        return R.layout.ps_fragment_newsstand
    }

    /**
     * An update is handled exactly like a first load, rebuilding the adapter.
     */
    final override fun onPublicationGroupUpdated(group: PublicationGroup?) {
        onPublicationGroupLoaded(group)
    }

    /**
     * Scrolls so the item at index sits at the top, then, when select is true, stores the index as
     * the adapter's selectedTag. The layout manager is cast to LinearLayoutManager, and any other
     * type throws into the catch.
     */
    private inner class ScrollToEditionRunnable(private val index: Int, private val select: Boolean = true) : Runnable {

        override fun run() {
            try {
                if (magazinesRecycler != null) {
                    (magazinesRecycler!!.layoutManager as LinearLayoutManager)
                            .scrollToPositionWithOffset(index, 0)

                    if (select && magazinesAdapter != null) {
                        magazinesAdapter!!.selectedTag = index
                    }
                }
            } catch (e: Throwable) {
                NewsstandManager.reportError(ContentException(ContentException.Reason.EXCEPTION, TAG, e))
            }

        }

    }

    /**
     * The adapter gets the tap handler, an empty second callback and null; its items are the
     * newsstand manager's current group editions, which may be null. The three date formats come
     * from string resources read through the reader's application context.
     */
    fun populateMagazines() {
        try {
            magazinesAdapter = MagazinesAdapter(View.OnClickListener { handleMagazineClick(it) }, { }, null)
            magazinesAdapter!!.onItemLongClickListener = MagazineLongClick()

            magazinesAdapter!!.setItems(newsstandManager?.publicationGroup?.editions)
            if (magazinesAdapter != null) {
                magazinesAdapter!!.setDateFormats(ReaderManagerInstance.getInstance().applicationContext.resources.getString(
                        R.string.ps_dateFormat_magazines_input),
                        ReaderManagerInstance.getInstance().applicationContext.resources.getString(R.string.ps_dateFormat_magazines_inputSecond),
                        ReaderManagerInstance.getInstance().applicationContext.resources.getString(R.string.ps_dateFormat_magazines_output))
            }

            if (magazinesRecycler != null) {
                magazinesRecycler!!.adapter = magazinesAdapter
            }

            try {
                // The scroll index is the adapter's last item, for example 4 for five editions,
                // and it is posted on the container so it runs later on the UI thread; no item is
                // selected by it.
                var loc = if (magazinesAdapter != null) magazinesAdapter!!.itemCount - 1 else 0

                if (magazinesContainerBox != null) {
                    magazinesContainerBox!!.post(ScrollToEditionRunnable(loc, false))
                }
            } catch (e: Throwable) {
                NewsstandManager.reportError(ContentException(ContentException.Reason.EXCEPTION, TAG, e))
            }

        } catch (e: Throwable) {
            NewsstandManager.reportError(ContentException(ContentException.Reason.EXCEPTION, TAG, e))
        }

    }

    /**
     * The position comes from the view's tag_metaPosition tag; a null view or missing tag fails
     * the Int cast and ends in the catch. A position of -1 or a null item does nothing.
     */
    fun handleMagazineClick(view: View?) {
        try {
            val loc = view?.getTag(R.id.tag_metaPosition) as Int
            var edition: ReaderEdition? = null
            if (loc != -1) {
                if (magazinesAdapter != null && magazinesAdapter!!.items != null) {
                    edition = magazinesAdapter!!.items[loc] as ReaderEdition?
                }

                if (edition != null) {
                    if (magazinesAdapter != null) {
                        magazinesAdapter!!.selectedTag = loc
                    }

                    if (mUIHandler != null) {
                        mUIHandler!!.post(ScrollToEditionRunnable(loc))
                    }

                    val options = ContentOptions()
                    options.lastModified = edition.lastModifiedString

                    // The listener keeps the tapped edition, and the fetched result arrives in its
                    // onContent.
                    ReaderManagerInstance.getInstance().contentManager.getEdition(edition.editionGuid, options, EditionContentListener(edition))
                }
            }
        } catch (e: Throwable) {
            NewsstandManager.reportError(ContentException(ContentException.Reason.EXCEPTION, TAG, e))
        }

    }

    protected inner class EditionContentListener(private val edition: ReaderEdition) : ContentCallback<ReaderEdition> {

        /**
         * With a handler present the result is posted to run on that handler. Only without one is
         * it handled inline: null clears the selection and may show the dialog, otherwise the
         * reader opens first and the selection is cleared after.
         */
        override fun onContent(iReaderEdition: ReaderEdition?, exception: ContentException?) {
            try {
                if (mHandler != null && edition != null) {
                    mHandler!!.post(EditionCallbackRunnable(iReaderEdition, exception))
                } else if (iReaderEdition == null) {
                    clearSelectedMagazine()
                    if (exception != null && exception.solution == ContentException.Solution.SHOW_DIALOG) {
                        showNoConnectionDialog()
                    }
                } else {
                    showReaderUsingContent(iReaderEdition, ReaderComponents.ALL, false)
                    clearSelectedMagazine()
                }
            } catch (e: Throwable) {
                NewsstandManager.reportError(ContentException(ContentException.Reason.EXCEPTION, TAG, e))
            }

        }
    }

    /**
     * Offline, it shows the dialog and clears the selection without requesting anything. Otherwise
     * it requests the publication with default options for the edition's publication id and the
     * date cleared, and customClick receives the result.
     */
    fun downloadEditions(edition: ReaderEdition, customClick: ((ReaderEdition?) -> Unit?)?) {
        try {

            // Ensure that there is an active connection. If not, exit flow now.
            if (!NetworkUtils.isNetworkAvailable(context)) {
                showNoConnectionDialog()
                clearSelectedMagazine()
                return
            }

            val contentListener = ContentListener(customClick)
            val contentOptions = PSUtils.createDefaultPublicationContentOptions(edition.publicationId, false)
            contentOptions.date = null

            ReaderManagerInstance.getInstance().contentManager.getPublication(contentOptions, contentListener)
        } catch (e: Throwable) {
            // This path attaches the cause with setInternalException rather than through the
            // constructor.
            val e1 = ContentException(ContentException.Reason.EXCEPTION,
                    TAG)
            e1.setInternalException(e)
            NewsstandManager.reportError(e1)
        }

    }

    protected inner class ContentListener(private val customCallback: ((ReaderEdition?) -> Unit?)?) : ContentCallback<ReaderEdition> {

        /**
         * Only a non-null edition reaches the custom callback; null clears the selection and shows
         * the dialog when the exception's solution asks for it.
         */
        override fun onContent(edition: ReaderEdition?, exception: ContentException?) {
            try {
                if (edition != null) {
                    customCallback?.invoke(edition)
                } else {
                    clearSelectedMagazine()

                    if (exception != null && exception.solution == ContentException.Solution.SHOW_DIALOG) {
                        showNoConnectionDialog()
                    }
                }
            } catch (e: Throwable) {
                NewsstandManager.reportError(ContentException(ContentException.Reason.EXCEPTION, TAG, e))
            }

        }
    }

    private inner class EditionCallbackRunnable(
            private val group: ReaderEdition?,
            private val exception: ContentException?) : Runnable {

        /**
         * Clearing always runs first, whether the fetch succeeded or not; the reader opens with
         * all components only for a non-null edition.
         */
        override fun run() {
            try {
                clearSelectedMagazine()
                if (group == null) {
                    if (exception != null && exception!!.solution == ContentException.Solution.SHOW_DIALOG) {
                        showNoConnectionDialog()
                    }
                    return
                }
                showReaderUsingContent(group, ReaderComponents.ALL, false)
            } catch (e: Throwable) {
                NewsstandManager.reportError(ContentException(ContentException.Reason.EXCEPTION, TAG, e))
            }

        }
    }

    /**
     * Reads the current selected index, or -1 when there is no adapter, resets the adapter's
     * selectedTag to -1, then posts ScrollToEditionRunnable with the old index on the UI handler,
     * which scrolls there without selecting it again.
     */
    fun clearSelectedMagazine() {
        try {
            val oldPos = if (magazinesAdapter != null) magazinesAdapter!!.selectedTag else -1
            if (magazinesAdapter != null) {
                magazinesAdapter!!.selectedTag = -1
            }

            if (mUIHandler != null) {
                mUIHandler!!.post(ScrollToEditionRunnable(oldPos, false))
            }

        } catch (e: Throwable) {
            NewsstandManager.reportError(ContentException(ContentException.Reason.EXCEPTION, TAG, e))
        }

    }

    /**
     * Each lookup has its own try, so a failure finding the recycler does not stop the archive
     * button from being wired.
     */
    final override fun setupViews(view: View?) {
        super.setupViews(view)

        // Find the Magazines container
        try {
            magazinesContainerBox = view?.findViewById(R.id.ps_newsstand_magazinesContainerBox)
            magazinesRecycler = view?.findViewById(R.id.ps_newsstand_magazinesContainer)
        } catch (e: Throwable) {
            NewsstandManager.reportError(ContentException(ContentException.Reason.EXCEPTION, TAG, e))
        }

        try {
            // find archive button
            archiveButton = view?.findViewById(R.id.ps_newsstand_archiveButton)
            if (archiveButton != null) {
                // open the archives screen
                archiveButton!!.setOnClickListener(ArchiveClick())
            }
        } catch (e: Throwable) {
            NewsstandManager.reportError(ContentException(ContentException.Reason.EXCEPTION, TAG, e))
        }

    }

    private inner class MagazineLongClick : View.OnLongClickListener {
        override fun onLongClick(view: View): Boolean {

            // A long press always consumes the event by returning true, even when the position is
            // -1, out of range or its item is null.
            val loc = view.getTag(R.id.tag_metaPosition) as Int
            if (loc != -1) {
                if (magazinesAdapter != null && magazinesAdapter!!.items != null && magazinesAdapter!!.items.size > loc) {
                    val edition = magazinesAdapter!!.items[loc] as ReaderEdition?

                    if (edition != null) {
                        try {
                            //Load full issue content
                            downloadEditions(edition) { editionDownloaded ->
                                var customHandler: LauncherHandler? = null
                                if (activity != null && activity is MainActivity) {
                                    customHandler = (activity as MainActivity).savedLauncherHandler
                                }

                                customHandler?.openEditionDialog(fragmentManager, loc, editionDownloaded, true)
                            }
                        } catch (e: Throwable) {
                            NewsstandManager.reportError(ContentException(ContentException.Reason.EXCEPTION, TAG, e))
                        }

                        return true
                    }
                }
            }
            return true
        }
    }

    private inner class ArchiveClick : View.OnClickListener {

        /**
         * Offline, the dialog is shown and the archives screen is not started.
         */
        override fun onClick(v: View) {
            if (!NetworkUtils.isNetworkAvailable(context)) {
                showNoConnectionDialog()
                return
            }

            val intent = Intent(activity, ArchivesActivity::class.java)
            startActivity(intent)
        }
    }

    companion object {
        /**
         * Source name attached to every error this fragment reports.
         */
        const val TAG = "NewsstandFragment"
    }
}
