/*
 * Passes the reader's actions to the screens that observe them. An observer is an IActionListener
 * (handleAction) or a java.util.Observer (update with the action); a disabled observer stays
 * registered but hears nothing until it is enabled again.
 */
package com.sollario.reader_sdk.component.action

import android.app.Activity
import android.widget.Toast
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R
import java.util.Observable
import java.util.Observer

class PSActionManager {
    private val observers = LinkedHashMap<Any, Boolean>()
    private val observable = Observable()

    fun addObserver(observer: Any?) {
        if (observer != null) synchronized(observers) { observers[observer] = true }
    }

    fun removeObserver(observer: Any?) {
        if (observer != null) synchronized(observers) { observers.remove(observer) }
    }

    fun enableObserver(observer: Any?) = setEnabled(observer, true)

    fun disableObserver(observer: Any?) = setEnabled(observer, false)

    private fun setEnabled(observer: Any?, enabled: Boolean) {
        if (observer != null) synchronized(observers) { if (observers.containsKey(observer)) observers[observer] = enabled }
    }

    /** Gives the action to every enabled observer, in the order they were added. */
    fun notify(action: Action?) {
        if (action == null) return
        val enabled = synchronized(observers) { observers.filterValues { it }.keys.toList() }
        for (observer in enabled) {
            when (observer) {
                is IActionListener -> observer.handleAction(action)
                is Observer -> observer.update(observable, action)
            }
        }
    }

    /** Adds the params of the reader open now (its edition's guid, a template edition's application guid). */
    fun addDefaultParams(action: Action?) {
        val reader = com.sollario.reader_sdk.activity.reader.ReaderContainerActivity.getRunningReader()?.mReaderFragment
        (reader as? com.sollario.reader_sdk.fragment.reader.PSReader)?.addDefaultParams(action)
    }

    /** Tells the user that the action has no handler in this app. */
    fun handleNotSupported(activity: Activity?, action: Action?) {
        activity ?: return
        Toast.makeText(activity, activity.getString(R.string.ps_action_notSupported), Toast.LENGTH_SHORT).show()
    }
}
