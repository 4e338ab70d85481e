/*
 * A popover page that reports itself as viewed: it builds the PAGE_VIEWED action sent on resume.
 */
package com.sollario.timessdk.ui.fragment.reader.popover

import com.sollario.reader_sdk.component.action.Action

interface ITrackableFragment {
    fun createPageViewedAction(): Action
}
