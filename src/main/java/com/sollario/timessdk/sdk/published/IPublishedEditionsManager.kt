/*
 * What callers ask of the published-editions manager: the cached edition list of a client tag, or
 * the one holding an edition.
 */
package com.sollario.timessdk.sdk.published

import com.sollario.timessdk.data.model.PublishedEditionsModel

interface IPublishedEditionsManager {
    fun findEditionsModel(clientTag: String? = null, editionGuid: String? = null): PublishedEditionsModel?
}
