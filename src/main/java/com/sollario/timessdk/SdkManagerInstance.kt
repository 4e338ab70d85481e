/*
 * Holds the one SdkManager of the app (null until the app sets it up).
 */
package com.sollario.timessdk

import com.sollario.timessdk.sdk.SdkManager

object SdkManagerInstance {
    @JvmStatic
    var sdkManager: SdkManager? = null
}
