/*
 * The addresses of the publisher's content: listings, editions, search, page pictures and share
 * links. PSEndpointManager builds them on the content server named in res/values.
 */
package com.sollario.reader_sdk.component.downloads2;

import android.net.Uri;

public interface IEndpointManager {
    /** The publication's editions; date (dd/MM/yy) limits them to that day and before. */
    Uri getPublicationEditionsEndpoint(String publicationId, String date);

    /** One edition with its pages, sections, pullouts and articles. */
    Uri getEditionEndpoint(String editionGuid);

    /** The pages of an edition whose text holds the query. */
    Uri getSearchEndpoint(String editionGuid, String query);

    /** The picture of a page; lastModified makes a changed page a new address. */
    Uri getPageJpgEndpoint(String pageId, long lastModified);

    Uri getPageJpgEndpoint(String pageId, boolean isEncrypted, long lastModified);

    /** A web address for a page of an edition that others can open. */
    Uri getShareLink(String editionGuid, int pageNum);
}
