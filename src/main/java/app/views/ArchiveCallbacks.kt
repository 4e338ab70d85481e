/*
 * Turns view clicks into one of many actions picked by kind, casting target to the type that
 * branch expects. Several branches read the clicked view's R.id.tag_metaPosition tag as an index
 * into a list held by the target (bookmarks, downloads, editions or adapter items) and open the
 * item found there. They open it either by starting an activity directly for template pages or
 * through ReaderManagerInstance.loadReader. Other branches close a helper screen by notifying the
 * shared action manager, clear a settings text field, or decide whether a toggle applies at once
 * or first needs a restart dialog. Most branches catch what they throw and either report it
 * through ReaderManager.reportError or print it.
 */
package app.views

import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import com.osano.mobile_sdk.ui.consent_variant.timer.ConsentTimerDialogFragment
import com.sollario.psreadersdkcontainer.ui.fragment.LivePublishedTemplateReader
import com.sollario.psreadersdkcontainer.ui.fragment.library.DownloadItemClickedCallback
import com.sollario.psreadersdkcontainer.ui.fragment.library.SollaRioBookmarksFragment
import com.sollario.psreadersdkcontainer.ui.fragment.library.SollaRioDownloadsFragment
import com.sollario.psreadersdkcontainer.ui.fragment.publication.ReplicaPublicationFragment
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.content.ContentOptions
import com.sollario.reader_sdk.component.`object`.content.BaseContent
import com.sollario.reader_sdk.component.`object`.content.BaseReaderPage
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.reader_sdk.component.`object`.content.template.TemplateEdition
import com.sollario.reader_sdk.component.`object`.content.template.TemplatePage
import com.sollario.readerui.activity.PSArchiveActivity
import com.sollario.readerui.component.adapter.BookmarksAdapter
import com.sollario.timessdk.ui.activity.BookmarkedEditionReaderActivity
import com.sollario.timessdk.ui.activity.PublishedEditionReaderActivity
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentHelperScreenFinalPage
import com.sollario.timessdk.ui.fragment.withtoolbar.EditionsWithToolbarFragment
import com.sollario.timessdk.ui.viewholder.SettingsMenuEditTextViewHolder
import com.sollario.timessdk.ui.viewholder.SettingsMenuToggleViewHolder
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

// Shared view click listener; [kind] selects which action runs on [target].
class ArchiveCallbacks : View.OnClickListener {

    /**
     * The object the chosen action works on; its type depends on kind, and a mismatch throws
     * ClassCastException at the cast.
     */
    @JvmField
    val target: Any?
    @JvmField
    val kind: Int

    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    override fun onClick(v: View?) {
        when (kind) {
            0 -> {
                val helper = target as FragmentHelperScreenFinalPage
                try {
                    val action = Action(
                        Action.ActionName.CLOSE_VIEW,
                        helper.javaClass.simpleName
                    )
                    // The helper screen does not close itself here; it notifies the shared action
                    // manager with a CLOSE_VIEW action that names its class.
                    ReaderManagerInstance.getInstance().actionManager.notify(action)
                } catch (e: Throwable) {
                    // The error is tagged with a fixed label rather than with the class name.
                    ReaderManager.reportError(
                        ContentException(
                            ContentException.Reason.EXCEPTION,
                            "FragmentHelperScreen",
                            e
                        )
                    )
                }
            }

            6 -> {
                val holder = target as SettingsMenuEditTextViewHolder
                // The field is cleared only when titleView really is an EditText; otherwise the
                // safe cast yields null and nothing happens.
                try {
                    (holder.titleView as? EditText)?.setText("")
                } catch (e: Throwable) {
                    ReaderManager.reportError(
                        ContentException(
                            ContentException.Reason.EXCEPTION,
                            holder.javaClass.simpleName,
                            e
                        )
                    )
                }
            }

            7 -> {
                val holder = target as SettingsMenuToggleViewHolder
                // If the clicked view is not a SwitchCompat, checkbox is null and the whole branch
                // does nothing.
                val checkbox = v as? SwitchCompat
                try {
                    checkbox?.let {
                        holder.toolbarItem?.let {
                            // Page-mode, fit-to-width and downloadWhileReading toggles take effect
                            // at once through notifyToggleAction, while any other action name goes
                            // through showRestartDialog with the switch.
                            when (it.action) {
                                Action.ActionName.TOGGLE_PAGE_MODE.configName,
                                "downloadWhileReading",
                                Action.ActionName.TOGGLE_FIT_TO_WIDTH.configName ->
                                    holder.notifyToggleAction(checkbox.isChecked)

                                else ->
                                    holder.showRestartDialog(checkbox)
                            }
                        } ?: run {
                            // A holder with no toolbar item also gets the restart dialog.
                            holder.showRestartDialog(checkbox)
                        }
                    }
                } catch (e: Throwable) {
                    ReaderManager.reportError(
                        ContentException(
                            ContentException.Reason.EXCEPTION,
                            holder.javaClass.simpleName,
                            e
                        )
                    )
                }
            }

            8 -> {
                val fragment = target as SollaRioBookmarksFragment
                v?.let {
                    try {
                        // The tag holds the item's list position; a missing or non-Int tag skips
                        // the branch silently.
                        val metaPosition = it.getTag(R.id.tag_metaPosition)
                        if (metaPosition is Int) {
                            // For example, a tag of 3 reads bookmarkItems[3]; an index past the
                            // end throws, and the catch below prints it.
                            val pageItem = fragment.bookmarkItems?.get(metaPosition) as BaseContent?
                            if (pageItem is BaseReaderPage) {
                                val options = ContentOptions()
                                // The options point the reader at reader_fragment_target and carry
                                // the bookmark's page number.
                                options.layoutId = R.id.reader_fragment_target
                                options.pageNum = pageItem.pageNum
                                // Template pages open in BookmarkedEditionReaderActivity with the
                                // page id as an extra, and other pages go through loadReader with
                                // the edition guid.
                                if (pageItem is TemplatePage) {
                                    options.pageType = "template"
                                    fragment.activity?.let { host ->
                                        val readerActivity =
                                            Intent(host, BookmarkedEditionReaderActivity::class.java)
                                        readerActivity.putExtra("currentpageid", pageItem.pageId)
                                        (pageItem.editionGuid)?.let { editionId ->
                                            val edition = ReaderEdition()
                                            // A fresh ReaderEdition carrying only the guid is
                                            // attached to the intent through the courier manager,
                                            // keyed by that guid; without a guid the activity
                                            // starts with only the page id.
                                            edition.setEditionGuid(editionId)
                                            ReaderManagerInstance.getInstance().courierManager.passObjectViaIntent(
                                                readerActivity,
                                                edition,
                                                editionId
                                            )
                                        }
                                        host.startActivity(readerActivity)
                                    }
                                } else {
                                    ReaderManagerInstance.getInstance()
                                        .loadReader(
                                            fragment.context,
                                            pageItem.editionGuid,
                                            options,
                                            null
                                        )
                                }
                            }
                        }
                    } catch (e: Throwable) {
                        // Failures in this branch are printed to the stack trace, not reported
                        // through ReaderManager.
                        e.printStackTrace()
                    }
                }
            }

            9 -> {
                val fragment = target as SollaRioDownloadsFragment
                v?.let {
                    try {
                        val metaPosition = it.getTag(R.id.tag_metaPosition)
                        if (metaPosition is Int) {
                            // Uses the same tag scheme, here indexing the downloads adapter's
                            // items; a null adapter or a null item list gives a null edition.
                            val edition = fragment.downloadsAdapter?.items?.get(metaPosition) as ReaderEdition?
                            val options = ContentOptions()
                            options.layoutId = R.id.reader_fragment_target
                            // A TemplateEdition is reduced to a plain ReaderEdition holding only
                            // the id, publication id and url. It is opened with the live template
                            // reader fragment inside PublishedEditionReaderActivity and a
                            // DownloadItemClickedCallback.
                            when (edition) {
                                is TemplateEdition -> {
                                    options.pageType = "template"
                                    options.fragmentClass = LivePublishedTemplateReader::class.java
                                    options.activityClass = PublishedEditionReaderActivity::class.java
                                    val baseEdition = ReaderEdition()
                                    baseEdition.id = edition.editionGuid
                                    baseEdition.publicationId = edition.publicationId
                                    baseEdition.url = edition.url
                                    ReaderManagerInstance.getInstance().loadReader(
                                        fragment.context,
                                        baseEdition,
                                        options,
                                        DownloadItemClickedCallback()
                                    )
                                }

                                else -> {
                                    // For a non-template edition, or a null one, loadReader gets
                                    // the guid, which is null when the edition is null.
                                    ReaderManagerInstance.getInstance().loadReader(
                                        fragment.context,
                                        edition?.editionGuid,
                                        options,
                                        null
                                    )
                                }
                            }
                        }
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            }

            10 -> {
                val fragment = target as ReplicaPublicationFragment
                // This branch has no try and uses !! with an unchecked Int cast, so a null view or
                // a non-Int tag throws out of onClick.
                val metaPosition = v!!.getTag(R.id.tag_metaPosition) as Int
                val edition = fragment.adapter?.items?.get(metaPosition) as ReaderEdition?
                fragment.openEdition(edition)
            }

            11 -> {
                // Hands the activity and the clicked view to PSArchiveActivity.openEdition, which
                // does all the work.
                PSArchiveActivity.openEdition(target as PSArchiveActivity, v)
            }

            1 -> {
                throw NullPointerException()
            }

            2 -> {
                // Goes back only when the fragment is not showing standalone; after the cast,
                // target is smart-cast for the onBackPressed call.
                if (!(target as EditionsWithToolbarFragment).standaloneShown) {
                    target.onBackPressed()
                }
            }

            3 -> {
                throw NullPointerException()
            }

            4 -> {
                (target as ConsentTimerDialogFragment).e.a()
            }

            5 -> {
                throw NullPointerException()
            }

            else -> {
                val adapter = target as BookmarksAdapter
                // A missing tag becomes -1 and nothing runs. For example, a tag of 2 invokes
                // clickHandler with items[2] when that item is not null.
                val metaPosition = v?.getTag(R.id.tag_metaPosition) ?: -1
                if (metaPosition != -1) {
                    adapter.items?.let {
                        val content = it[metaPosition as Int]
                        if (content != null) {
                            adapter.clickHandler?.invoke(content)
                        }
                    }
                }
            }
        }
    }
}
