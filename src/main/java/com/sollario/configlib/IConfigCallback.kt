/*
 * Told how a ConfigInstance load ended: the parsed config, or a config error (bad answer or
 * unreadable config), or a network connection error (no answer).
 */
package com.sollario.configlib

import com.sollario.configlib.model.ConfigModel

interface IConfigCallback {
    fun onConfigFinished(configModel: ConfigModel?)

    fun onConfigError(errorMessage: String?)

    fun onNetworkConnectionError(errorMessage: String?)
}
