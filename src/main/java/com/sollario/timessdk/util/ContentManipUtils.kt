/*
 * Helpers for cached content: the MIME type of an image by its first byte.
 */
package com.sollario.timessdk.util

object ContentManipUtils {
    @JvmStatic
    val mimeTypes: Map<Byte, String> = mapOf(
        0xFF.toByte() to "image/jpeg",
        0x89.toByte() to "image/png",
        'G'.code.toByte() to "image/gif",
        'R'.code.toByte() to "image/webp"
    )
}
