/*
 * A screen that handles the reader's actions: returns true when it took the action.
 */
package com.sollario.reader_sdk.component.action

interface IActionListener {
    fun handleAction(action: Action?): Boolean
}
