/*
 * The content layer against the content server stand-in: a publication's editions by date, an
 * edition's pages arriving in the local store, search within an edition, bookmarks and deleting
 * an edition. The offline paths answer from the local store.
 */
package com.spreedinc.providers.digitalfirstmedia.dailylocalnews

import android.content.Context
import android.net.ConnectivityManager
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.action.IActionListener
import com.sollario.reader_sdk.component.callbacks.ArrayCallback
import com.sollario.reader_sdk.component.callbacks.IContentCallback
import com.sollario.reader_sdk.component.content.ContentOptions
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.content.PSContentManager
import com.sollario.reader_sdk.component.`object`.content.Bookmark
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.IContent
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.reader_sdk.component.`object`.content.ReaderPublication
import com.sollario.reader_sdk.component.`object`.content.template.TemplateEdition
import com.sollario.reader_sdk.component.`object`.content.template.TemplatePage
import com.sollario.reader_sdk.component.security.ISecurityCheckListener
import androidx.fragment.app.Fragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ContentServer

@RunWith(RobolectricTestRunner::class)
class ContentLayerTest {
    /**
     * setUp gives each test a new reader.
     */
    private lateinit var reader: ReaderManager
    /**
     * A getter, so each use reads the current reader's content manager; the cast gives access to
     * the store and the database methods.
     */
    private val content get() = reader.contentManager as PSContentManager

    @Before
    fun setUp() {
        ContentServer.start()
        reader = startReader()
    }

    /**
     * The shadow connectivity service then reports no active network for the rest of the test.
     */
    private fun offline() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(null)
    }

    /**
     * Loads a publication by id, with a dd/MM/yy date or null, and returns its edition guids;
     * errorLoading fails the test.
     */
    private fun publication(id: String, date: String?, downloaded: Boolean = true): List<String> {
        var result: ReaderPublication? = null
        content.getPublication(ContentOptions().apply { uniqueId = id; this.date = date; this.downloaded = downloaded },
            object : IContentCallback<ReaderPublication> {
                override fun complete(content: ReaderPublication) { result = content }
                override fun errorLoading(e: ContentException?) = throw AssertionError(e)
            })
        // Callbacks reach the test through the main looper, which await idles.
        await { result != null }
        return result!!.editions!!.map { it.editionGuid }
    }

    private fun edition(guid: String): ReaderEdition {
        var result: ReaderEdition? = null
        reader.loadReader(null, guid, ContentOptions(), object : IContentCallback<ReaderEdition> {
            override fun complete(content: ReaderEdition) { result = content }
            override fun errorLoading(e: ContentException?) = throw AssertionError(e)
        })
        await { result != null }
        return result!!
    }

    /**
     * Reads the pages held in the local database; done is separate because the list itself may be
     * null or empty.
     */
    private fun storedPages(guid: String): List<TemplatePage>? {
        var result: List<TemplatePage>? = null
        var done = false
        content.getPageListFromDb(guid, ContentOptions(), IContentManager.ContentCallback { pages, _ -> result = pages; done = true })
        await { done }
        return result
    }

    @Test
    fun publicationListsItsEditionsOnOrBeforeTheDate() {
        // "30/11/26" leaves out 5 December; a null date lists all four, newest first.
        assertEquals(listOf("e-daily-20261128", "e-daily-20261103", "e-daily-20261014"), publication("dln-daily", "30/11/26"))
        assertEquals(listOf("e-daily-20261205", "e-daily-20261128", "e-daily-20261103", "e-daily-20261014"), publication("dln-daily", null))
        offline()
        // Offline, downloaded=true gives an empty list, while downloaded=false still lists the
        // three editions up to the date.
        assertEquals(emptyList<String>(), publication("dln-daily", "30/11/26"))
        assertEquals(listOf("e-daily-20261128", "e-daily-20261103", "e-daily-20261014"), publication("dln-daily", "30/11/26", false))
    }

    @Test
    fun loadingAnEditionStoresItsPagesAndReadsThemBackOffline() {
        // Loading the edition gives six pages, which are then stored with numbers 1 to 6, plus a
        // "Winter Guide" pullout.
        val edition = edition("e-daily-20261128") as TemplateEdition
        assertEquals(6, edition.pages.size)
        assertEquals(listOf(1, 2, 3, 4, 5, 6), storedPages("e-daily-20261128")!!.map { it.pageNum })
        assertTrue(edition.templatePullouts!!.any { it?.name == "Winter Guide" })
        offline()
        // Offline, the same edition still loads with its six stored pages.
        assertEquals(6, edition("e-daily-20261128").pages.size)
    }

    @Test
    fun searchFindsThePagesWhoseTextHoldsTheQuery() {
        fun search(query: String, guid: String): List<String> {
            var result: List<IContent>? = null
            content.getSearchResults(query, guid, false, object : IContentManager.IContentListListener<IContent> {
                override fun deliverContent(content: List<IContent>?) { result = content }
            })
            await { result != null }
            return result!!.map { (it as TemplatePage).pageId }
        }
        // "Harbour" matches only page 2 of 14 October, and "harbour" finds nothing in 5 December.
        assertEquals(listOf("e-daily-20261014-p2"), search("Harbour", "e-daily-20261014"))
        assertEquals(emptyList<String>(), search("harbour", "e-daily-20261205"))
        // Loading 3 November first stores its pages, so the offline search finds page 3.
        edition("e-daily-20261103")
        offline()
        assertEquals(listOf("e-daily-20261103-p3"), search("crossword", "e-daily-20261103"))
    }

    @Test
    fun bookmarksAreStoredListedAndRemovedWithTheirActions() {
        // Index 1 is the edition's second page.
        val page = edition("e-daily-20261014").pages[1]
        val heard = mutableListOf<Action.ActionName?>()
        reader.actionManager.addObserver(object : IActionListener {
            // Records each action's name; the returned value is add's result, which is always
            // true.
            override fun handleAction(action: Action?): Boolean = heard.add(action?.name)
        })
        var toggled: Boolean? = null
        // The first toggle adds the bookmark, and the callback gets true once that is done.
        reader.bookmarkManager.toggleBookmark(page, null, true) { toggled = it }
        await { toggled == true }
        var bookmarks: List<Bookmark?>? = null
        // ArrayCallback needs a Fragment, so a bare one is given.
        reader.bookmarkManager.getAllBookmarks(object : ArrayCallback<Bookmark?>(Fragment()) {
            override fun onSuccess(output: MutableList<Bookmark?>) { bookmarks = output }
            override fun onFail(t: Throwable?) = throw AssertionError(t)
        })
        await { bookmarks != null }
        assertEquals(listOf("e-daily-20261014"), bookmarks!!.map { it!!.pageCollection.editionGuid })
        // A reload of the edition marks the same page as bookmarked.
        assertTrue(edition("e-daily-20261014").pages[1].isBookmarked)

        toggled = null
        // The second toggle removes the bookmark, so heard holds ADDED then REMOVED in that order.
        reader.bookmarkManager.toggleBookmark(page, null, true) { toggled = it }
        await { toggled == true }
        assertEquals(listOf(Action.ActionName.BOOKMARK_ADDED, Action.ActionName.BOOKMARK_REMOVED), heard)
        assertTrue(!page.isBookmarked)
    }

    @Test
    fun deletingAnEditionRemovesItAndItsPages() {
        // The edition is loaded first so its pages are stored before the delete.
        edition("e-daily-20261205")
        var deleted: List<ReaderEdition>? = null
        content.deleteEditionsByGuid(listOf("e-daily-20261205"), object : IContentManager.IContentListListener<ReaderEdition> {
            override fun deliverContent(content: List<ReaderEdition>?) { deleted = content }
        }, null)
        await { deleted != null }
        assertEquals("e-daily-20261205", deleted!!.single().editionGuid)
        // After the delete, the page list is empty rather than null, and the store has no JSON for
        // the edition.
        assertEquals(emptyList<TemplatePage>(), storedPages("e-daily-20261205"))
        assertNull(content.store.getEditionJson("e-daily-20261205"))
    }

    @Test
    fun freeEditionsOpenAndEncryptedOnesAreRefusedWithoutASubscription() {
        // The access checks below come after the weekend publication has loaded.
        publication("dln-weekend", null)
        val security = reader.securityManager
        // The free 19 December edition is allowed, and the encrypted 21 November one is refused.
        assertTrue(security.hasAccess("Reader", "e-weekend-20261219", "dln-weekend"))
        assertTrue(!security.hasAccess("Reader", "e-weekend-20261121", "dln-weekend"))
        val heard = mutableListOf<Action.ActionName?>()
        reader.actionManager.addObserver(object : IActionListener {
            override fun handleAction(action: Action?): Boolean = heard.add(action?.name)
        })
        var response: ISecurityCheckListener.ACCESS_RESPONSE? = null
        // The listener gets INVALID_ACCESS back, and ACCESS_CHECK_USER_FAILED is the only action
        // sent.
        security.notifyAccessCheckFailure(ISecurityCheckListener.ACCESS_RESPONSE.INVALID_ACCESS, object : ISecurityCheckListener {
            override fun onSecurityCheckComplete(aResponse: ISecurityCheckListener.ACCESS_RESPONSE?) { response = aResponse }
        })
        await { response != null }
        assertEquals(ISecurityCheckListener.ACCESS_RESPONSE.INVALID_ACCESS, response)
        assertEquals(listOf(Action.ActionName.ACCESS_CHECK_USER_FAILED), heard)
        // No login has happened and no subscription is held.
        assertTrue(!security.isLoggedIn && !security.hasSubscription())
    }
}
