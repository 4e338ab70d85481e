/*
 * An edition's page bookmarks as they are kept on the device. The app has no bookmark account
 * server, so a sync has nothing to exchange and tells the listener false.
 */
package com.sollario.reader_sdk.component.`object`.content

import com.sollario.reader_sdk.component.listener.Listeners

class PageBookmarks {
    fun syncServerData(listener: Listeners.SimpleResult?) {
        listener?.onResult(false)
    }
}
