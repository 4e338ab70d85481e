/*
 * One publication of the home screen's config: how many editions to ask for, its titles, type
 * ("replica" or "kiosk"), cover picture and, for a kiosk, its sub-publications.
 */
package com.sollario.readerui.component.model

class PublicationModel(
    val numberOfEditions: Int,
    val thumbnailSize: Int,
    val title: String,
    val archiveTitle: String,
    val type: String?,
    val thumbnailUrl: String?,
    var publicationId: String? = null
) {
    var subPublications: ArrayList<PublicationModel>? = null
}
