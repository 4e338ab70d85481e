/*
 * The reader's content manager: fetches publications, editions and search results from the content
 * server with Volley, keeps what it fetched in the local store (ContentStore) and answers from the
 * store when the server can't be reached or a stored edition is current. Store and parsing work
 * runs on the reader's background threads; every result is delivered on the main thread.
 */
package com.sollario.reader_sdk.component.content

import android.app.Activity
import android.content.Context
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.DiskBasedCache
import com.android.volley.toolbox.HurlStack
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.callbacks.EditionCallback
import com.sollario.reader_sdk.component.callbacks.IContentCallback
import com.sollario.reader_sdk.component.downloads2.IEndpointManager
import com.sollario.reader_sdk.component.downloads2.request.BytesRequest
import com.sollario.reader_sdk.component.listener.BaseQueryListener
import com.sollario.reader_sdk.component.`object`.content.BaseContent
import com.sollario.reader_sdk.component.`object`.content.BaseReaderPage
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.IContent
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.reader_sdk.component.`object`.content.ReaderPage
import com.sollario.reader_sdk.component.`object`.content.ReaderPublication
import com.sollario.reader_sdk.component.`object`.content.template.TemplateEdition
import com.sollario.reader_sdk.component.`object`.content.template.TemplatePage
import com.sollario.reader_sdk.component.threading.PSThreadManager
import com.sollario.utilities.NetworkUtils
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Answers the reader's content requests from a Volley queue with a disk cache and from a
 * ContentStore. Store reads and parsing go through background, which runs the work on a
 * PSThreadManager worker and posts the result, or a ContentException, to the UI thread. Network
 * work goes through fetch: the response body is decoded on a worker, where the caller's code
 * stores and parses it before posting its own delivery. Editions come from the store when the
 * saved hash matches or the device is offline, and listed editions are stored as they arrive.
 * Feeds fall back to Volley's cache, depending on the cache strategy.
 */
class PSContentManager(private val context: Context, private val endpoints: IEndpointManager) : IContentManager {

    /** How a load ended, for listeners that report it. */
    enum class State { SUCCESS, FAILED }

    /**
     * Started at construction; its disk cache lives in a "volley" folder in the app's cache
     * directory and is read directly by getFeed.
     */
    val requestQueue: RequestQueue =
        RequestQueue(DiskBasedCache(java.io.File(context.cacheDir, "volley")), BasicNetwork(HurlStack())).apply { start() }
    val store = ContentStore(context)
    private val plainGson = Gson()
    /**
     * The adapter makes every BaseReaderPage in an edition parse as a TemplatePage or a
     * ReaderPage, depending on its JSON; parsePage itself uses plainGson.
     */
    private val gson: Gson = GsonBuilder().registerTypeAdapter(BaseReaderPage::class.java,
        JsonDeserializer { json, _, _ -> parsePage(json.asJsonObject) }).create()

    //region Parsing
    private fun parsePage(json: JsonObject): BaseReaderPage =
        plainGson.fromJson(json, if (json.has("originalTemplateName")) TemplatePage::class.java else ReaderPage::class.java)

    /** An edition of the server's JSON: a TemplateEdition for "pageType": "template". */
    fun parseEdition(json: JsonObject): ReaderEdition {
        // A missing or JSON-null pageType counts as not template; only the value "template" gives
        // a TemplateEdition.
        val template = json.get("pageType")?.takeIf { !it.isJsonNull }?.asString == TEMPLATE
        val edition = gson.fromJson(json, if (template) TemplateEdition::class.java else ReaderEdition::class.java)
        // Bookmark and downloaded state come from the store rather than the JSON, so every parse
        // reflects the current local state.
        val bookmarked = store.bookmarkedPageIds()
        edition.pages?.forEach { it.setIsBookmarked(it.pageId in bookmarked) }
        edition.setDownloaded(store.isDownloaded(edition.editionGuid ?: ""))
        return edition
    }

    private fun pageOf(json: String): BaseReaderPage = parsePage(JsonParser.parseString(json).asJsonObject)

    private fun pagesOf(jsons: List<String>): List<BaseReaderPage> {
        val bookmarked = store.bookmarkedPageIds()
        // The bookmark ids are read once for the whole list rather than once per page.
        return jsons.map { pageOf(it).apply { setIsBookmarked(pageId in bookmarked) } }
    }
    //endregion

    //region Threads and requests
    private fun <T> background(work: () -> T, deliver: (T?, ContentException?) -> Unit) {
        PSThreadManager.getInstance().submit {
            // runCatching catches any Throwable from the work, so the delivery below runs in every
            // case.
            val result = runCatching(work)
            PSThreadManager.getInstance().submitOnUiThread {
                // The delivery gets either a value with a null exception or a null value with the
                // wrapped exception; work that returns null delivers null with no exception.
                deliver(result.getOrNull(), result.exceptionOrNull()?.let { error(it) })
            }
        }
    }

    /**
     * A ContentException passes through unchanged; anything else is wrapped with the given reason,
     * EXCEPTION by default.
     */
    private fun error(t: Throwable, reason: ContentException.Reason = ContentException.Reason.EXCEPTION) =
        t as? ContentException ?: ContentException(reason, TAG, t)

    /** GET (or POST with a body) of url; the body arrives as text on a background thread. */
    private fun fetch(url: String, method: Int, body: String?, onText: (String, Map<String, String>) -> Unit, onError: (ContentException) -> Unit) {
        // Volley calls the success listener on the main thread, so decoding and the caller's
        // parsing are moved to a worker here.
        requestQueue.add(BytesRequest(method, url, body, { response: NetworkResponse ->
            PSThreadManager.getInstance().submit {
                try {
                    // The body is decoded as UTF-8 and null headers become an empty map. onText
                    // runs on a worker and must post its own delivery.
                    onText(String(response.data, Charsets.UTF_8), response.headers ?: emptyMap())
                } catch (t: Throwable) {
                    // Anything onText throws, such as a parse or store failure, reaches onError on
                    // the UI thread as a ContentException.
                    PSThreadManager.getInstance().submitOnUiThread { onError(error(t)) }
                }
            }
        }, { e -> onError(error(e, ContentException.Reason.CONNECTION_ERROR)) }))
    }

    private fun online() = NetworkUtils.isNetworkAvailable(context)
    //endregion

    //region Editions
    /**
     * The edition with its pages: from the store when its stored hash for the page type is the
     * edition's current one, else from the server (then stored); from the store when offline.
     */
    private fun loadEdition(editionGuid: String?, pageType: String?, deliver: (ReaderEdition?, ContentException?) -> Unit) {
        val guid = editionGuid.orEmpty()
        // With no page type, the hash is kept under "template".
        val type = pageType ?: TEMPLATE
        background({
            // Only a whole edition is parsed; a listing-only row gives null, which forces a fetch.
            val stored = store.getEditionJson(guid)?.let { json ->
                parseEdition(JsonParser.parseString(json).asJsonObject).also { it.pages = pagesOf(store.getPages(guid)) }
            }
            // Offline, any stored whole edition is used. Online, it is used only when the hash
            // saved for this page type equals the edition's lastModifiedString.
            if (stored != null && (!online() || store.getHash(guid, type) == stored.lastModifiedString)) stored else null
        }) { stored, _ ->
            if (stored != null) return@background deliver(stored, null)
            // Offline with no usable stored edition, the request fails at once with
            // CONNECTION_ERROR.
            if (!online()) return@background deliver(null, ContentException(ContentException.Reason.CONNECTION_ERROR, TAG))
            fetch(endpoints.getEditionEndpoint(guid).toString(), Request.Method.GET, null, { text, _ ->
                val json = JsonParser.parseString(text).asJsonObject
                val pages = json.getAsJsonArray("pages")?.map { it.asJsonObject } ?: emptyList()
                // The pages are taken out so the edition row holds only edition fields; they are
                // stored as their own rows.
                json.remove("pages")
                store.putEdition(guid, json.get("publicationId")?.asString, json.get("date")?.asString, json.toString(),
                    pages.map { it.get("pageId").asString to ((it.get("pageNum")?.asInt ?: 0) to it.toString()) })
                // The edition is rebuilt from the stored pages, so a fresh load and a stored load
                // return the same page order and bookmark flags.
                val edition = parseEdition(json).also { it.pages = pagesOf(store.getPages(guid)) }
                // Saving the hash after storing marks this stored copy as current for the page
                // type on later loads.
                store.putHash(guid, type, edition.lastModifiedString)
                PSThreadManager.getInstance().submitOnUiThread { deliver(edition, null) }
            }, { deliver(null, it) })
        }
    }

    override fun getEdition(editionGuid: String?, options: ContentOptions?, listener: IContentManager.IContentListener?) =
        loadEdition(editionGuid, options?.pageType) { e, x -> if (e != null) listener?.deliverContent(e) else listener?.failed(x) }

    override fun getEdition(editionGuid: String?, options: ContentOptions?, callback: IContentManager.ContentCallback<ReaderEdition>?) =
        loadEdition(editionGuid, options?.pageType) { e, x -> callback?.onContent(e, x) }

    override fun getEdition(editionGuid: String?, pageType: String?, listener: IContentManager.IContentListener?) =
        loadEdition(editionGuid, pageType) { e, x -> if (e != null) listener?.deliverContent(e) else listener?.failed(x) }

    override fun getEdition(editionGuid: String?, listener: IContentManager.IContentListener?) =
        getEdition(editionGuid, null as String?, listener)

    override fun getEdition(editionGuid: String?, callback: EditionCallback?) =
        loadEdition(editionGuid, null) { e, x -> if (e != null) callback?.onReady(e) else callback?.onFailed(null, x) }

    /** Deletes the editions and their pages, then tells the listener and the app (DELETED_EDITION). */
    fun deleteEditionsByGuid(guids: List<String?>?, listener: IContentManager.IContentListListener<ReaderEdition>?, options: ContentOptions?) {
        background({
            // Null guids are skipped. Each edition's JSON is read before it is deleted, as a whole
            // edition or else as its listing, so it can be reported afterwards; a guid with no row
            // is still deleted but not reported.
            guids.orEmpty().filterNotNull().mapNotNull { guid ->
                val json = store.getEditionJson(guid) ?: store.getEditions(null, false, null).firstOrNull { it.guid == guid }?.json
                store.deleteEdition(guid)
                json?.let { parseEdition(JsonParser.parseString(it).asJsonObject) }
            }
        }) { deleted, e ->
            if (deleted == null) return@background listener?.failed(e) ?: Unit
            // One DELETED_EDITION action is sent for each reported edition before the listener is
            // told.
            deleted.forEach { notifyAction(Action.ActionName.DELETED_EDITION, it) }
            listener?.deliverContent(deleted)
        }
    }

    private fun notifyAction(name: Action.ActionName, edition: ReaderEdition) {
        ReaderManagerInstance.getInstance()?.actionManager?.notify(Action(name, TAG)
            .addParam(Action.ActionParam.EDITION_GUID, edition.editionGuid)
            .addParam(Action.ActionParam.PUBLICATION_GUID, edition.publicationId))
    }
    //endregion

    //region Publications
    /**
     * The publication (uniqueId) with its editions dated on or before the options' date
     * (dd/MM/yy): from the server, whose listing is stored; from the store when offline, and then
     * only downloaded editions when the options ask for downloaded ones.
     */
    private fun loadPublication(options: ContentOptions?, deliver: (ReaderPublication?, ContentException?) -> Unit) {
        val publicationId = options?.uniqueId
        // The dd/MM/yy text becomes yyyy-MM-dd so that it compares with stored dates as text; text
        // that cannot be parsed throws here, on the caller's thread, before any callback.
        val maxDate = options?.date?.takeIf { it.isNotEmpty() }?.let {
            SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(SimpleDateFormat("dd/MM/yy", Locale.ENGLISH).parse(it)!!)
        }
        // Kept as a lambda so that it runs only on the offline path.
        val fromStore = {
            background({
                ReaderPublication().apply {
                    id = publicationId
                    // Only options.downloaded == true limits the result to downloaded editions;
                    // false and null both give all of them.
                    editions = store.getEditions(publicationId, options?.downloaded == true, maxDate)
                        .map { parseEdition(JsonParser.parseString(it.json).asJsonObject) }.toMutableList()
                }
            }, deliver)
        }
        if (!online()) return fromStore()
        // The server receives the original date text, not maxDate.
        fetch(endpoints.getPublicationEditionsEndpoint(publicationId, options?.date).toString(), Request.Method.GET, null, { text, _ ->
            val json = JsonParser.parseString(text).asJsonObject
            // The response's publicationId wins; the requested id is the fallback.
            val publication = ReaderPublication().apply { id = json.get("publicationId")?.asString ?: publicationId }
            // The "editions" array is required. Each listing is stored with CONFLICT_IGNORE, so
            // editions already stored in full keep their whole JSON and downloaded flag.
            publication.editions = json.getAsJsonArray("editions").map { it.asJsonObject }.map { edition ->
                store.putEditionSummary(edition.get("editionGuid").asString, edition.get("publicationId")?.asString,
                    edition.get("date")?.asString, edition.toString())
                parseEdition(edition)
            }.toMutableList()
            PSThreadManager.getInstance().submitOnUiThread { deliver(publication, null) }
        }, { deliver(null, it) })
    }

    override fun getPublication(options: ContentOptions?, callback: IContentCallback<ReaderPublication>?) =
        loadPublication(options) { p, e -> if (p != null) callback?.complete(p) else callback?.errorLoading(e) }

    /** The publication's newest edition (on or before the options' date). */
    override fun getPublication(options: ContentOptions?, callback: IContentManager.ContentCallback<ReaderEdition>?) =
        loadPublication(options) { p, e ->
            val latest = p?.editions?.firstOrNull()
            // With no edition, the caller gets the load's exception, or INVALID_EDITION when the
            // load succeeded but the list was empty.
            callback?.onContent(latest, if (latest == null) e ?: ContentException(ContentException.Reason.INVALID_EDITION, TAG) else null)
        }
    //endregion

    //region Local store reads
    override fun getEditionListFromDb(publicationId: String?, downloadedOnly: Boolean, listener: IContentManager.IContentListListener<ReaderEdition>?, options: ContentOptions?) =
        background({
            store.getEditions(publicationId, downloadedOnly, null).map { parseEdition(JsonParser.parseString(it.json).asJsonObject) }
        }) { list, e -> if (list != null) listener?.deliverContent(list) else listener?.failed(e) }

    private fun templatePages(jsons: () -> List<String>, options: ContentOptions?) =
        pagesOf(jsons()).filterIsInstance<TemplatePage>().filter { options?.bookmarked != true || it.isBookmarked }

    override fun getPageListFromDb(editionGuid: String?, options: ContentOptions?, callback: IContentManager.ContentCallback<List<TemplatePage>>?) =
        background({ templatePages({ if (options?.bookmarked == true && editionGuid.isNullOrEmpty()) store.getBookmarks() else store.getPages(editionGuid.orEmpty()) }, options) }) { l, e -> callback?.onContent(l, e) }

    override fun getPageListFromDb(pageIds: List<String>?, options: ContentOptions?, callback: IContentManager.ContentCallback<List<TemplatePage>>?) =
        background({ templatePages({ store.getPages(pageIds.orEmpty()) }, options) }) { l, e -> callback?.onContent(l, e) }

    override fun getTemplateArticlesFromDb(pageIds: List<String>?, options: ContentOptions?, listener: IContentManager.IContentListListener<IContent>?) =
        background({ templatePages({ store.getPages(pageIds.orEmpty()) }, options).flatMap { it.articles.orEmpty() } }) { l, e ->
            if (l != null) listener?.deliverContent(l) else listener?.failed(e)
        }

    private fun storedTemplateEdition(editionGuid: String?): TemplateEdition? =
        store.getEditionJson(editionGuid.orEmpty())?.let { parseEdition(JsonParser.parseString(it).asJsonObject) as? TemplateEdition }

    override fun getTemplateSectionsFromDb(editionGuid: String?, options: ContentOptions?, listener: IContentManager.IContentListListener<BaseContent>?) =
        background({ storedTemplateEdition(editionGuid)?.templateSections.orEmpty() }) { l, e ->
            if (l != null) listener?.deliverContent(l) else listener?.failed(e)
        }

    override fun getTemplatePulloutsFromDb(editionGuid: String?, options: ContentOptions?, listener: IContentManager.IContentListListener<BaseContent>?) =
        background({ storedTemplateEdition(editionGuid)?.templatePullouts.orEmpty().filterNotNull() }) { l, e ->
            if (l != null) listener?.deliverContent(l) else listener?.failed(e)
        }
    //endregion

    //region Search and feeds
    /** The pages of the edition whose text holds the query: the server's answer, or the stored pages' offline. */
    override fun getSearchResults(query: String?, editionGuid: String?, allEditions: Boolean, listener: IContentManager.IContentListListener<IContent>?) {
        val deliver: (List<IContent>?, ContentException?) -> Unit = { l, e -> if (l != null) listener?.deliverContent(l) else listener?.failed(e) }
        val guid = if (allEditions) "" else editionGuid.orEmpty()
        // Offline, or when searching every edition, only the stored pages are searched and the
        // server is never asked.
        if (!online() || allEditions) {
            return background({
                // The match ignores case, and a blank query matches nothing.
                val needle = query.orEmpty().lowercase(Locale.ROOT)
                pagesOf(store.getPages(guid)).filter { needle.isNotBlank() && pageText(it).contains(needle) }
            }, deliver)
        }
        fetch(endpoints.getSearchEndpoint(guid, query).toString(), Request.Method.GET, null, { text, _ ->
            val results = JsonParser.parseString(text).asJsonObject.getAsJsonArray("results").map { it.toString() }
            val pages = pagesOf(results)
            PSThreadManager.getInstance().submitOnUiThread { deliver(pages, null) }
        }, { deliver(null, it) })
    }

    private fun pageText(page: BaseReaderPage): String {
        // The searchable text is the page's name and display name, plus, for template pages, the
        // page content and each article's headline, short headline and byline. Nulls are dropped
        // and the rest is joined and lower-cased: a page named "Front" with a headline "Storm
        // Hits" gives "front storm hits", which a query of "storm" matches.
        val parts = mutableListOf(page.name, page.displayName)
        if (page is TemplatePage) {
            parts.add(page.pageContent)
            page.articles?.forEach { parts.addAll(listOf(it.headline, it.shortHeadline, it.byline)) }
        }
        return parts.filterNotNull().joinToString(" ").lowercase(Locale.ROOT)
    }

    /**
     * The feed's body as text, with the response headers, or the failure (HTTP status or -1). With
     * the "cache_only" strategy, or offline, the body last fetched from the url (Volley's cache)
     * answers; "prefer_network" falls back to it when the request fails.
     */
    override fun <T> getFeed(url: String?, options: ContentOptions?, listener: BaseQueryListener<T>?) {
        // With no options the request is a GET (method 0).
        val method = options?.httpRequestMethod ?: Request.Method.GET
        // Matches Volley's cache key: the url alone for GET; otherwise the method number, a dash
        // and the url, so a POST is cached under "1-" followed by the url.
        val cacheKey = if (method == Request.Method.GET) url.orEmpty() else "$method-$url"
        @Suppress("UNCHECKED_CAST")
        val fromCache: (ContentException?) -> Unit = { failure ->
            background({ requestQueue.cache.get(cacheKey) }) { entry, _ ->
                if (entry != null) {
                    // The cached body is handed over as a String under an unchecked cast to T, and
                    // its headers are copied into a new map.
                    listener?.onSuccess(Action.ActionName.FEED, HashMap<String?, String?>(entry.responseHeaders ?: emptyMap()),
                        String(entry.data, Charsets.UTF_8) as T)
                } else {
                    // The HTTP status comes from the VolleyError's network response, or -1 when
                    // there is none. A null failure (cache_only or offline) is reported as
                    // CONNECTION_ERROR.
                    val status = (failure?.internalException as? com.android.volley.VolleyError)?.networkResponse?.statusCode ?: -1
                    listener?.onFailure(Action.ActionName.FEED, status, failure ?: ContentException(ContentException.Reason.CONNECTION_ERROR, TAG))
                }
            }
        }
        // cache_only, or being offline, answers from the cache without touching the network.
        if (options?.cacheStrategy == CACHE_ONLY || !online()) return fromCache(null)
        fetch(url.orEmpty(), method, options?.postBody, { text, headers ->
            @Suppress("UNCHECKED_CAST")
            PSThreadManager.getInstance().submitOnUiThread {
                // The listener receives a String whatever T is.
                listener?.onSuccess(Action.ActionName.FEED, HashMap<String?, String?>(headers), text as T)
            }
        }, { e ->
            if (options?.cacheStrategy == PREFER_NETWORK) {
                // Only prefer_network falls back to the cache after a network failure; any other
                // strategy reports the failure directly.
                fromCache(e)
            } else {
                val status = (e.internalException as? com.android.volley.VolleyError)?.networkResponse?.statusCode ?: -1
                listener?.onFailure(Action.ActionName.FEED, status, e)
            }
        })
    }

    override fun <T> getFeed(url: String?, listener: BaseQueryListener<T>?) = getFeed(url, null, listener)
    //endregion

    //region Other requests
    override fun cacheConfigResources(config: IContent?, listener: IContentManager.IContentListener?) {
        // The config is delivered unchanged, on the caller's thread.
        listener?.deliverContent(config)
    }

    /** Opens the edition in the reader at the page index; the calling screen closes if asked. */
    override fun openEdition(activity: Activity?, editionGuid: String?, closeCaller: Boolean, pageIndex: Int) {
        // The reader's pageNum is a page number: pages are numbered from 1.
        val options = ContentOptions().apply { pageNum = pageIndex + 1 }
        ReaderManagerInstance.getInstance()?.loadReader(activity, editionGuid, options, null)
        // The caller finishes after loadReader has been called.
        if (closeCaller) activity?.finish()
    }

    override fun removeEditionHashesForPageType(editionGuid: String?) {
        background({ store.removeHashes(editionGuid.orEmpty()) }) { _, _ -> }
    }

    override fun deleteAllData() {
        // The filter accepts every request, so all pending requests are cancelled before the store
        // is emptied.
        requestQueue.cancelAll { true }
        background({ store.deleteAll() }) { _, _ -> }
    }

    override fun cancel(url: String?) {
        // Cancels the queued requests whose tag equals the url.
        if (url != null) requestQueue.cancelAll(url)
    }
    //endregion

    companion object {
        const val TAG = "PS_PSContentManager"
        const val TEMPLATE = "template"
        const val CACHE_ONLY = "cache_only"
        const val PREFER_NETWORK = "prefer_network"
    }
}
