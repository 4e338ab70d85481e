/*
 * What the reader's parts ask of the content manager: editions, publications, pages, articles,
 * sections and pullouts (from the server or the local database), feeds, search results, config
 * resources, and deleting stored content. Results come back through the listeners below; their
 * methods all have empty defaults, so a caller overrides only what it needs.
 */
package com.sollario.reader_sdk.component.content;

import android.app.Activity;

import com.sollario.reader_sdk.component.callbacks.EditionCallback;
import com.sollario.reader_sdk.component.callbacks.IContentCallback;
import com.sollario.reader_sdk.component.listener.BaseQueryListener;
import com.sollario.reader_sdk.component.object.content.BaseContent;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPublication;
import com.sollario.reader_sdk.component.object.content.template.TemplatePage;

import java.util.List;

public interface IContentManager {

    /** Told one piece of content (an edition, a config...) or why it could not be had. */
    interface IContentListener {
        default void deliverContent(IContent content) {
        }

        default void failed(ContentException e) {
        }

        /** How far a download has got. */
        default void contentDownloadProgress(int total) {
        }

        /** A page's content has finished loading and showing. */
        default void contentLoadingCompleted() {
        }
    }

    /** Told a list of content or why it could not be had. */
    interface IContentListListener<T> {
        default void deliverContent(List<? extends T> content) {
        }

        default void failed(ContentException e) {
        }
    }

    /** Told one result, or null with the exception that stopped it. */
    interface ContentCallback<T> {
        void onContent(T content, ContentException exception);
    }

    void getEdition(String editionGuid, ContentOptions options, IContentListener listener);

    void getEdition(String editionGuid, ContentOptions options, ContentCallback<ReaderEdition> callback);

    /** The edition with pages of this page type ("template"...). */
    void getEdition(String editionGuid, String pageType, IContentListener listener);

    void getEdition(String editionGuid, IContentListener listener);

    void getEdition(String editionGuid, EditionCallback callback);

    /** The publication (uniqueId) with its editions, filtered by the options' date and downloaded. */
    void getPublication(ContentOptions options, IContentCallback<ReaderPublication> callback);

    /** The publication's (uniqueId) latest edition, or the one on the options' date. */
    void getPublication(ContentOptions options, ContentCallback<ReaderEdition> callback);

    /** Stored editions, of one publication or all (null), only downloaded ones if asked. */
    void getEditionListFromDb(String publicationId, boolean downloadedOnly, IContentListListener<ReaderEdition> listener, ContentOptions options);

    /** Stored pages of an edition ("" for every edition), filtered by the options (e.g. bookmarked). */
    void getPageListFromDb(String editionGuid, ContentOptions options, ContentCallback<List<TemplatePage>> callback);

    /** Stored pages with these page ids. */
    void getPageListFromDb(List<String> pageIds, ContentOptions options, ContentCallback<List<TemplatePage>> callback);

    /** Stored articles of the pages with these ids. */
    void getTemplateArticlesFromDb(List<String> pageIds, ContentOptions options, IContentListListener<IContent> listener);

    /** A template edition's stored sections and pullouts. */
    void getTemplateSectionsFromDb(String editionGuid, ContentOptions options, IContentListListener<BaseContent> listener);

    void getTemplatePulloutsFromDb(String editionGuid, ContentOptions options, IContentListListener<BaseContent> listener);

    /** Pages matching the query, in this edition or in every edition. */
    void getSearchResults(String query, String editionGuid, boolean allEditions, IContentListListener<IContent> listener);

    /** Fetches a feed (JSON) with the options' cache strategy, HTTP method and body. */
    <T> void getFeed(String url, ContentOptions options, BaseQueryListener<T> listener);

    <T> void getFeed(String url, BaseQueryListener<T> listener);

    /** Stores what a config names (images, fonts) on the device, then delivers the config. */
    void cacheConfigResources(IContent config, IContentListener listener);

    /** Opens the edition in the reader at a page index, closing the calling screen if asked. */
    void openEdition(Activity activity, String editionGuid, boolean closeCaller, int pageIndex);

    /** Forgets the stored content hashes of an edition, so its content is fetched again. */
    void removeEditionHashesForPageType(String editionGuid);

    void deleteAllData();

    /** Stops a pending request for this url. */
    void cancel(String url);
}
