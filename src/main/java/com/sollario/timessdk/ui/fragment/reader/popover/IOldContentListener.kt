/*
 * Told by the old-article popover which edition to open when the user asks for the update.
 */
package com.sollario.timessdk.ui.fragment.reader.popover

interface IOldContentListener {
    fun onEditionSelected(editionId: String?)
}
