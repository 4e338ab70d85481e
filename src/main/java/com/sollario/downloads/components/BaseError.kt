/*
 * A kind of failure of a download or load (ContentException.Reason is one): its name, and the
 * message a user is shown for it.
 */
package com.sollario.downloads.components

import android.content.Context
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

interface BaseError {
    val name: String

    fun getUserMsg(context: Context): CharSequence = context.getString(R.string.ps_reader_pageLoadFailed)
}
