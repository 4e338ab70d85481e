/*
 * Pager adapter of the downloads screen: the downloaded editions and the saved pages.
 */
package com.sollario.psreadersdk.adapter.bookmarks

import androidx.fragment.app.FragmentManager
import com.sollario.reader_sdk.adapter.PSContentAdapter

class PSDownloadsAdapter(fragmentManager: FragmentManager, @Suppress("UNUSED_PARAMETER") owner: Any?) :
    PSContentAdapter(fragmentManager)
