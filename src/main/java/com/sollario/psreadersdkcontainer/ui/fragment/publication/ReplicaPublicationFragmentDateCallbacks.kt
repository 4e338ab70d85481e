/*
 * The archive adapter's date callbacks: the archive row's date picker controls report to the
 * fragment through ContentViewHolder's DatePickerClickListener (one type under two names).
 */
package com.sollario.psreadersdkcontainer.ui.fragment.publication

import com.sollario.readerui.component.viewholder.ContentViewHolder

typealias ReplicaPublicationFragmentDateCallbacks = ContentViewHolder.DatePickerClickListener
