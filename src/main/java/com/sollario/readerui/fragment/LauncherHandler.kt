/*
 * The launcher's edition dialog: an edition's name and date with Open (the reader) and, when
 * asked, Download (the edition with its pages kept on the device; the app is told
 * DOWNLOAD_EDITION_FINISHED, and the library lists it).
 */
package com.sollario.readerui.fragment

import android.app.Activity
import android.app.AlertDialog
import androidx.fragment.app.FragmentManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.readerui.component.NewsstandManager
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

class LauncherHandler(private val activity: Activity) {

    /** Shows the dialog of the edition at position; withDownload adds the Download button. */
    fun openEditionDialog(fm: FragmentManager?, position: Int, edition: ReaderEdition?, withDownload: Boolean) {
        edition ?: return
        val builder = AlertDialog.Builder(activity)
            .setTitle(edition.publicationName ?: edition.name)
            .setMessage(edition.displayName ?: edition.date)
            .setPositiveButton(R.string.ps_newsstand_open) { _, _ ->
                NewsstandManager.fromConfig<ReaderEdition, Any>().openEdition(activity, edition)
            }
            .setNegativeButton(android.R.string.cancel, null)
        if (withDownload) {
            builder.setNeutralButton(R.string.ps_newsstand_download) { _, _ -> download(edition) }
        }
        builder.show()
    }

    private fun download(edition: ReaderEdition) {
        ReaderManagerInstance.getInstance()?.editionManager?.download(edition.editionGuid ?: return, null)
    }

    companion object {
        const val TAG = "LauncherHandler"
    }
}
