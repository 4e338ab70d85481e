/*
 * The cache: shows how much the app's cache folder holds and clears it on a tap. Downloaded
 * editions are kept elsewhere and stay.
 */
package com.sollario.readerui.fragment.settings

import android.content.Context
import android.text.format.Formatter
import android.widget.Toast
import com.sollario.reader_sdk.ReaderManagerInstance
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

class CacheSettingsFragment : SettingsListFragment() {

    /**
     * The size is measured when the rows are built; the refresh that follows the tap measures it
     * again after clearing.
     */
    override fun createRows(): List<Row> = listOf(
        Row(getString(R.string.settings_cache_clear), getString(R.string.settings_cache_clear_desc),
            value = formatSize(cacheSize(requireContext()))) {
            clearCache(requireContext())
            Toast.makeText(requireContext(), R.string.settings_cache_cleared, Toast.LENGTH_SHORT).show()
        }
    )

    companion object {
        // Walks the whole tree under cacheDir, and only files add their length. Folders therefore
        // count 0, and an empty cache gives 0.
        fun cacheSize(context: Context): Long =
            context.cacheDir.walkBottomUp().filter { it.isFile }.sumOf { it.length() }

        fun clearCache(context: Context) {
            // Deletes each entry inside cacheDir but keeps the folder itself. If listFiles returns
            // null, nothing is deleted.
            context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
        }

        // Formats with the reader SDK's application context, not the caller's, so
        // ReaderManagerInstance must already be set up.
        fun formatSize(bytes: Long): String =
            Formatter.formatShortFileSize(ReaderManagerInstance.getInstance().applicationContext, bytes)
    }
}
