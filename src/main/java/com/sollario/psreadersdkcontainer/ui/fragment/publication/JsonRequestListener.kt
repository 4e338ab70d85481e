/*
 * A feed request's listener that wants the answer as JSON: the body is parsed into a JSONObject
 * for onSuccess; a failed request, or a body that is not a JSON object, goes to onFailure.
 */
package com.sollario.psreadersdkcontainer.ui.fragment.publication

import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.listener.BaseQueryListener
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

abstract class JsonRequestListener : BaseQueryListener<String>() {
    abstract fun onSuccess(json: JSONObject?)

    abstract fun onFailure(error: IOException?)

    override fun onSuccess(action: Action.ActionName, headers: MutableMap<String?, String?>, response: String) {
        val json = try {
            JSONObject(response)
        } catch (e: JSONException) {
            return onFailure(IOException("unreadable answer", e))
        }
        onSuccess(json)
    }

    override fun onFailure(action: Action.ActionName, errorCode: Int, cause: Throwable?) {
        onFailure(cause as? IOException ?: IOException("request failed ($errorCode)", cause))
    }
}
