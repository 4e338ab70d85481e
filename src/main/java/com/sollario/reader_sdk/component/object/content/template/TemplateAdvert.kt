/*
 * An advert placed on a template page: one variant per orientation ("portrait", "landscape"),
 * each with its content and click urls and where its image is served from (remote configs by
 * store name, e.g. "s3": masked domain and key).
 */
package com.sollario.reader_sdk.component.`object`.content.template

import java.io.Serializable

class TemplateAdvert(var orientation: Map<String, TemplateAdvertVariant>? = null) : Serializable

class TemplateAdvertVariant(
    var contentUrl: String? = null,
    var url: String? = null,
    var remoteConfigs: Map<String, TemplateRemoteConfig>? = null
) : Serializable

class TemplateRemoteConfig(var maskedDomain: String? = null, var key: String? = null) : Serializable
