/*
 * A screen that handles the reader's actions: returns true when it took the action.
 */
package com.sollario.reader_sdk.component.action

fun interface IActionListener {
    fun handleAction(action: Action?): Boolean
}
