/*
 * Told when the home screen's remote config has loaded: the config, or null when there is no app
 * code or the config could not be had.
 */
package com.tgam

import com.sollario.configlib.model.ConfigModel

fun interface ConfigLoadCallback {
    fun onResult(config: ConfigModel?)
}
