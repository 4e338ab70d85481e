/*
 * A Volley request whose answer is the raw bytes of the response (JSON, images, page pictures).
 * A POST carries the given body as JSON. The request's url is its tag, so it can be cancelled by url.
 */
package com.sollario.reader_sdk.component.downloads2.request

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser

class BytesRequest(
    method: Int,
    url: String,
    private val body: String?,
    private val listener: Response.Listener<NetworkResponse>,
    errorListener: Response.ErrorListener
) : Request<NetworkResponse>(method, url, errorListener) {

    init {
        tag = url
    }

    override fun getBody(): ByteArray? = body?.toByteArray(Charsets.UTF_8) ?: super.getBody()

    override fun getBodyContentType(): String = if (body != null) "application/json; charset=utf-8" else super.getBodyContentType()

    override fun parseNetworkResponse(response: NetworkResponse): Response<NetworkResponse> =
        Response.success(response, HttpHeaderParser.parseCacheHeaders(response))

    override fun deliverResponse(response: NetworkResponse) = listener.onResponse(response)

    companion object {
        /** Tells the request's error listener, from a posted ActionRunnable. */
        @JvmStatic
        fun deliverError(request: BytesRequest?, error: VolleyError?) {
            request?.deliverError(error)
        }
    }
}
