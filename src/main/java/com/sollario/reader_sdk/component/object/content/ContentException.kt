/*
 * The reader SDK's error: why something failed (reason), in which module, what the screen should
 * do about it (solution) and the throwable behind it. Every part reports failures as one of these.
 */
package com.sollario.reader_sdk.component.`object`.content

import com.sollario.downloads.components.BaseError

class ContentException @JvmOverloads constructor(val reason: Reason, val moduleName: String?, cause: Throwable? = null) :
    Exception(reason.name + " in " + moduleName, cause) {

    enum class Reason : BaseError { EXCEPTION, CONNECTION_ERROR, INVALID_EDITION, INVALID_PAGES }

    enum class Solution { SHOW_DIALOG }

    var solution: Solution? = null

    /** The failure's kind, as the error cards show it. */
    val error: BaseError
        get() = reason

    /** Details of the failure ("arg_url": the URL asked for, "arg_error": the network error). */
    var params: HashMap<String, Any?>? = null
    var internalException: Throwable? = cause
        private set

    fun setInternalException(t: Throwable?) {
        internalException = t
    }

    override val message: String
        get() = reason.name + " in " + moduleName + (internalException?.let { ": $it" } ?: "")
}
