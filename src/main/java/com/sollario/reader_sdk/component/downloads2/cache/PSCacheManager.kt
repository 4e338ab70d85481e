/*
 * Files cached on the device: the hashed file name a URL is kept under, writing (from a posted
 * ActionRunnable, case 4) and reading such a file.
 */
package com.sollario.reader_sdk.component.downloads2.cache

import java.io.File
import java.security.MessageDigest

class PSCacheManager {
    /** The file name (MD5 of the URL, in hex) a URL's content is cached under. */
    fun getHashedName(url: String?): String =
        MessageDigest.getInstance("MD5").digest(url.orEmpty().toByteArray()).joinToString("") { "%02x".format(it) }

    /** The file's bytes, or null when it is missing; deleted after reading if asked. */
    fun getCachedBytesFromDisk(path: String?, deleteAfterRead: Boolean): ByteArray? {
        val file = File(path ?: return null)
        if (!file.isFile) return null
        return file.readBytes().also { if (deleteAfterRead) file.delete() }
    }

    companion object {
        /** Writes the object's bytes to its path, making its folder. */
        @JvmStatic
        fun saveCachedObject(manager: PSCacheManager?, cachedObject: CachedObject?) {
            cachedObject ?: return
            File(cachedObject.path).apply { parentFile?.mkdirs() }.writeBytes(cachedObject.data)
        }
    }
}
