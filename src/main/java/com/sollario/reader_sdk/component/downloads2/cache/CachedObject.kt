/*
 * Bytes to keep on the device at a path (an edition's folder plus the hashed name of their URL).
 */
package com.sollario.reader_sdk.component.downloads2.cache

class CachedObject(val path: String, val data: ByteArray)
