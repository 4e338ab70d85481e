/*
 * The latest-editions answer: for each publication asked for, its id, name and newest edition.
 */
package com.sollario.psreadersdkcontainer.model

class LatestEditionsModel {
    var publications: List<Publication?>? = null

    class Publication {
        var publicationId: String? = null
        var publicationName: String? = null
        var latestEdition: LatestEdition? = null
    }

    class LatestEdition {
        var editionGuid: String? = null
        var name: String? = null
        var date: String? = null
        var lastModified: String? = null
    }
}
