/*
 * One replica publication's archive, started in FragmentHolderActivity (arguments pub_guid,
 * pub_named, args_use_grid, ...): its editions, newest first, under a date picker row, in a
 * ReplicaPublicationFragment placed inside this one.
 */
package com.sollario.psreadersdkcontainer.ui.fragment.publication

import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.readerui.component.model.PublicationGroup
import com.sollario.readerui.fragment.SinglePublicationFragment
import com.sollario.readerui.fragment.UIBaseFragment

class ReplicaEditionPublication : SinglePublicationFragment() {

    override fun createFragment(): UIBaseFragment<ReaderEdition, PublicationGroup> =
        ReplicaPublicationFragment().apply { arguments = this@ReplicaEditionPublication.arguments }
}
