/*
 * Told by the edition-updated popover when it is closed.
 */
package com.sollario.timessdk.ui.fragment.reader.popover

interface IEditionUpdatedListener {
    fun closeDialog()
}
