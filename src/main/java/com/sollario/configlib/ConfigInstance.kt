/*
 * Loads the app's remote config: fetches the config JSON at a URL through the reader's content
 * manager, parses it into a ConfigModel with Gson and tells an IConfigCallback the result, or why
 * it failed (no answer: network connection error; an error status or unreadable JSON: config error).
 */
package com.sollario.configlib

import com.android.volley.Request
import com.google.gson.Gson
import com.sollario.configlib.model.ConfigModel
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.content.ContentOptions
import com.sollario.reader_sdk.component.listener.BaseQueryListener

class ConfigInstance {
    private val gson = Gson()

    /**
     * Loads the config at url, POSTing body when it is not empty, with options (null: the content
     * manager's defaults), and tells callback on the UI thread.
     */
    fun load(url: String?, body: String?, options: ContentOptions?, callback: IConfigCallback?) {
        val contentManager = ReaderManagerInstance.getInstance()?.contentManager
            ?: return callback?.onNetworkConnectionError("reader not started") ?: Unit
        val request = options ?: ContentOptions()
        if (!body.isNullOrEmpty()) {
            request.httpRequestMethod = Request.Method.POST
            request.postBody = body
        }
        contentManager.getFeed(url, request, object : BaseQueryListener<String>() {
            override fun onSuccess(action: Action.ActionName, headers: MutableMap<String?, String?>, response: String) {
                val config = try {
                    gson.fromJson(response, ConfigModel::class.java)
                } catch (e: RuntimeException) {
                    return callback?.onConfigError("unreadable config: " + e.message) ?: Unit
                }
                if (config == null) callback?.onConfigError("empty config") else callback?.onConfigFinished(config)
            }

            override fun onFailure(action: Action.ActionName, errorCode: Int, cause: Throwable?) {
                if (errorCode < 0) {
                    callback?.onNetworkConnectionError(cause?.message)
                } else {
                    callback?.onConfigError("config request failed with status $errorCode")
                }
            }
        })
    }
}
