/*
 * What the published-editions download manager does: fetch the feed, download editions one at a
 * time, and remove an edition.
 */
package com.sollario.timessdk.sdk.published

import com.sollario.timessdk.data.model.PublishedEdition
import com.sollario.timessdk.util.IPublishedEditionListener

interface IPublishedEditionsDownloadManager {
    fun hasActiveListeners(): Boolean

    fun removeEdition(edition: PublishedEdition, shouldDeleteEdition: Boolean, deleteListeners: Boolean): Boolean

    fun downloadPublishedEdition(publishedEdition: PublishedEdition, listener: IPublishedEditionListener?, isPremiumUser: Boolean): Boolean

    fun downloadPublishedEditions(url: String?, accountGuid: String?, applicationGuid: String?): Boolean
}
