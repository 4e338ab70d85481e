/*
 * Padding of the config, in pixels per side; a side the config leaves out is null.
 */
package com.sollario.configlib.model

class Padding {
    var left: Int? = null
    var top: Int? = null
    var right: Int? = null
    var bottom: Int? = null
}
