/*
 * The Java archive screen's grid of editions: the list it is given (kept, not copied, so the
 * screen's in-place merges show after notifyDataSetChanged), each edition with its cover, its
 * date and its name; a tap goes to the listener with the position in R.id.tag_metaPosition.
 */
package com.sollario.psreadersdk.adapter.archive

import android.view.View
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.readerui.component.adapter.BasicContentAdapter
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

class PSArchiveAdapter(editions: List<ReaderEdition>?, clickListener: View.OnClickListener?) :
    BasicContentAdapter(clickListener, null) {

    init {
        items = editions
        ReaderManagerInstance.getInstance()?.applicationContext?.resources?.let {
            setDateFormats(it.getString(R.string.ps_dateFormat_editions_input),
                it.getString(R.string.ps_dateFormat_editions_inputSecond), it.getString(R.string.ps_dateFormat_editions_output))
        }
    }
}
