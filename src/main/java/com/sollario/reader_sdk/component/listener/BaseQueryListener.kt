/*
 * Told the result of a query the content manager sends (a feed, a gallery): the action it answers
 * with the response headers and body, or the error code and cause. Subclasses override what they
 * use.
 */
package com.sollario.reader_sdk.component.listener

import com.sollario.reader_sdk.component.action.Action

open class BaseQueryListener<T> {
    open fun onSuccess(action: Action.ActionName, headers: MutableMap<String?, String?>, response: T) {}

    open fun onFailure(action: Action.ActionName, errorCode: Int, cause: Throwable?) {}
}
