/*
 * How content is to be fetched or opened: which publication/edition/page, which page type, filters
 * (downloaded, bookmarked, date), the cache strategy and HTTP method/body of a feed request, and
 * the layout, fragment and activity the reader opens in. The copy constructor lets a caller vary a
 * base set of options.
 */
package com.sollario.reader_sdk.component.content

import java.io.Serializable

class ContentOptions() : Serializable {
    @JvmField var uniqueId: String? = null
    @JvmField var pageType: String? = null
    @JvmField var pageId: String? = null
    @JvmField var pageNum: Int = -1
    @JvmField var date: String? = null
    @JvmField var lastModified: String? = null
    /** Only downloaded (true) or not downloaded (false) content; null for either. */
    @JvmField var downloaded: Boolean? = null
    @JvmField var bookmarked: Boolean = false
    @JvmField var requestedPath: String? = null
    /** "cache_only" or "prefer_network". */
    @JvmField var cacheStrategy: String? = null
    /** A Volley Request.Method value: 0 GET, 1 POST. */
    @JvmField var httpRequestMethod: Int = 0
    @JvmField var postBody: String? = null
    @JvmField var layoutId: Int = 0
    @JvmField var fragmentClass: Class<*>? = null
    @JvmField var activityClass: Class<*>? = null

    constructor(other: ContentOptions?) : this() {
        if (other != null) {
            uniqueId = other.uniqueId
            pageType = other.pageType
            pageId = other.pageId
            pageNum = other.pageNum
            date = other.date
            lastModified = other.lastModified
            downloaded = other.downloaded
            bookmarked = other.bookmarked
            requestedPath = other.requestedPath
            cacheStrategy = other.cacheStrategy
            httpRequestMethod = other.httpRequestMethod
            postBody = other.postBody
            layoutId = other.layoutId
            fragmentClass = other.fragmentClass
            activityClass = other.activityClass
        }
    }
}
