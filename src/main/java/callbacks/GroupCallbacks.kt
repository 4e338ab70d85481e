/*
 * Row clicks of a publication group's list, by kind: 0, GroupPublicationFragment opens the tapped
 * row's edition (its position is the row's R.id.tag_metaPosition tag).
 */
package callbacks

import android.view.View
import com.sollario.psreadersdkcontainer.ui.fragment.publication.GroupPublicationFragment
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

class GroupCallbacks(private val target: Any?, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            0 -> {
                val fragment = target as GroupPublicationFragment
                val position = v?.getTag(R.id.tag_metaPosition) as? Int ?: return
                fragment.loadEdition(fragment.adapter?.getItem(position) as? ReaderEdition)
            }
        }
    }
}
