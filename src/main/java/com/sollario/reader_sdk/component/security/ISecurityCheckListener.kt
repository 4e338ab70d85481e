/*
 * Told the outcome of an access check: whether the user may read the content now.
 */
package com.sollario.reader_sdk.component.security

interface ISecurityCheckListener {
    enum class ACCESS_RESPONSE { VALID_ACCESS, INVALID_ACCESS }

    fun onSecurityCheckComplete(aResponse: ACCESS_RESPONSE?)
}
