/*
 * The app's own runnable, by kind: 1, run once the old-article popover's page is shown, tells the
 * hosts the page changed so their bars follow it.
 */
package com.google.android.datatransport.runtime.scheduling.jobscheduling

import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.action.Action

class PageChangedRunnable(private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            1 -> ReaderManagerInstance.getInstance().actionManager.notify(Action(Action.ActionName.PAGE_CHANGED, "FragmentOldArticle"))
        }
    }
}
