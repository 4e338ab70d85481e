/*
 * Told when the error popover is dismissed; isRetry is true when the user asked to try again.
 */
package com.sollario.timessdk.ui.fragment.reader.popover

interface IDismissListener {
    fun onDismiss(isRetry: Boolean)
}
