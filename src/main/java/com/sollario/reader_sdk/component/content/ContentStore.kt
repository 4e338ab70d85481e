/*
 * The reader's local store (SQLite): editions (the listing and, once fetched, the whole edition
 * with its sections and pullouts, as the server's JSON), their pages (with their articles), the
 * bookmarked pages, and the content hashes that tell whether a stored edition is current.
 * Every value goes in as a query parameter.
 */
package com.sollario.reader_sdk.component.content

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Keeps the reader's content in four SQLite tables keyed by text ids: editions, pages, bookmarks
 * and hashes. An edition row is either a listing (full = 0) written by putEditionSummary or a
 * whole edition (full = 1) written by putEdition, which also rewrites its pages in one
 * transaction. getEditionJson returns whole editions only. Bookmarks hold their own copy of the
 * page JSON, so a lookup by page id falls back to them when the pages table has no row. The
 * content manager compares the hashes, kept per edition and page type, to decide whether a stored
 * edition is current.
 */
class ContentStore(context: Context) : SQLiteOpenHelper(context, "reader_content.db", null, 1) {

    /**
     * One row read by getEditions; downloaded is the stored 0/1 column read as a Boolean.
     */
    class EditionRow(val guid: String, val publicationId: String?, val date: String?, val downloaded: Boolean, val json: String)

    override fun onCreate(db: SQLiteDatabase) {
        /**
         * full tells a whole edition from a listing; full and downloaded both start at 0.
         */
        db.execSQL("CREATE TABLE editions (guid TEXT PRIMARY KEY, publication_id TEXT, date TEXT, downloaded INTEGER NOT NULL DEFAULT 0, full INTEGER NOT NULL DEFAULT 0, json TEXT NOT NULL)")
        db.execSQL("CREATE TABLE pages (page_id TEXT PRIMARY KEY, edition_guid TEXT NOT NULL, page_num INTEGER, json TEXT NOT NULL)")
        /**
         * created holds the bookmarking time in milliseconds and orders getBookmarks; edition_guid
         * may be null.
         */
        db.execSQL("CREATE TABLE bookmarks (page_id TEXT PRIMARY KEY, edition_guid TEXT, created INTEGER, json TEXT NOT NULL)")
        /**
         * The composite key allows one hash per edition and page type; putHash replaces it.
         */
        db.execSQL("CREATE TABLE hashes (edition_guid TEXT NOT NULL, page_type TEXT NOT NULL, hash TEXT, PRIMARY KEY (edition_guid, page_type))")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** Stores a listed edition; a stored whole edition and its downloaded flag are kept. */
    fun putEditionSummary(guid: String, publicationId: String?, date: String?, json: String) {
        val values = ContentValues().apply {
            put("guid", guid); put("publication_id", publicationId); put("date", date); put("json", json)
        }
        // CONFLICT_IGNORE leaves an existing row untouched, so a listing never overwrites a whole
        // edition or its downloaded flag; a repeated listing for a listing-only row is ignored
        // too.
        writableDatabase.insertWithOnConflict("editions", null, values, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /** Stores a whole edition and replaces its pages. */
    fun putEdition(guid: String, publicationId: String?, date: String?, json: String, pages: List<Pair<String, Pair<Int, String>>>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Read before the replace: CONFLICT_REPLACE deletes the old row, so without this step
            // downloaded would reset to its default of 0.
            val downloaded = isDownloaded(guid)
            db.insertWithOnConflict("editions", null, ContentValues().apply {
                put("guid", guid); put("publication_id", publicationId); put("date", date)
                put("downloaded", if (downloaded) 1 else 0); put("full", 1); put("json", json)
            }, SQLiteDatabase.CONFLICT_REPLACE)
            // Old pages are deleted first so that pages missing from the new edition do not
            // remain. Each pair holds a page id and a (page number, JSON) pair.
            db.delete("pages", "edition_guid = ?", arrayOf(guid))
            for ((pageId, numAndJson) in pages) {
                db.insert("pages", null, ContentValues().apply {
                    put("page_id", pageId); put("edition_guid", guid); put("page_num", numAndJson.first); put("json", numAndJson.second)
                })
            }
            db.setTransactionSuccessful()
        } finally {
            // Without setTransactionSuccessful, for example when an insert throws, endTransaction
            // rolls back, and the old edition and pages stay.
            db.endTransaction()
        }
    }

    fun setDownloaded(guid: String, downloaded: Boolean) {
        // Updates only an existing row; an unknown guid changes nothing.
        writableDatabase.update("editions", ContentValues().apply { put("downloaded", if (downloaded) 1 else 0) }, "guid = ?", arrayOf(guid))
    }

    fun isDownloaded(guid: String): Boolean =
        readableDatabase.rawQuery("SELECT downloaded FROM editions WHERE guid = ?", arrayOf(guid)).use {
            // False when the edition has no row.
            it.moveToFirst() && it.getInt(0) == 1
        }

    /** The whole stored edition's JSON, or null when only its listing (or nothing) is stored. */
    fun getEditionJson(guid: String): String? =
        readableDatabase.rawQuery("SELECT json FROM editions WHERE guid = ? AND full = 1", arrayOf(guid)).use {
            if (it.moveToFirst()) it.getString(0) else null
        }

    /** Stored editions, of one publication or all (null), dated on or before maxDate (yyyy-MM-dd), newest first. */
    fun getEditions(publicationId: String?, downloadedOnly: Boolean, maxDate: String?): List<EditionRow> {
        val where = ArrayList<String>()
        val args = ArrayList<String>()
        if (publicationId != null) { where.add("publication_id = ?"); args.add(publicationId) }
        if (downloadedOnly) where.add("downloaded = 1")
        // Dates are compared as text. Zero-padded year-month-day text sorts in calendar order,
        // which is why maxDate must be yyyy-MM-dd.
        if (maxDate != null) { where.add("date <= ?"); args.add(maxDate) }
        // With publicationId "p" and downloadedOnly set, this gives "... WHERE publication_id = ?
        // AND downloaded = 1 ORDER BY date DESC" with the arguments ["p"]; with no filters there
        // is no WHERE clause.
        val sql = "SELECT guid, publication_id, date, downloaded, json FROM editions" +
            (if (where.isEmpty()) "" else " WHERE " + where.joinToString(" AND ")) + " ORDER BY date DESC"
        return readableDatabase.rawQuery(sql, args.toTypedArray()).use { c ->
            generateSequence { if (c.moveToNext()) EditionRow(c.getString(0), c.getString(1), c.getString(2), c.getInt(3) == 1, c.getString(4)) else null }.toList()
        }
    }

    /** Page JSON of an edition ("" for every edition) in page order. */
    fun getPages(editionGuid: String): List<String> {
        // An empty guid drops the WHERE clause, returning every stored page ordered by edition and
        // then page number.
        val sql = "SELECT json FROM pages" + (if (editionGuid.isEmpty()) "" else " WHERE edition_guid = ?") + " ORDER BY edition_guid, page_num"
        return strings(sql, if (editionGuid.isEmpty()) emptyArray() else arrayOf(editionGuid))
    }

    /**
     * One lookup per id, in the order of the ids; the pages table is tried before the bookmark
     * copies, and an id found in neither is left out.
     */
    fun getPages(pageIds: List<String>): List<String> = pageIds.mapNotNull { id ->
        strings("SELECT json FROM pages WHERE page_id = ?", arrayOf(id)).firstOrNull()
            ?: strings("SELECT json FROM bookmarks WHERE page_id = ?", arrayOf(id)).firstOrNull()
    }

    fun deleteEdition(guid: String) {
        val db = writableDatabase
        db.delete("pages", "edition_guid = ?", arrayOf(guid))
        db.delete("hashes", "edition_guid = ?", arrayOf(guid))
        // Pages and hashes go with the edition row, but bookmarks stay, so bookmarked pages
        // outlive their edition.
        db.delete("editions", "guid = ?", arrayOf(guid))
    }

    fun putBookmark(pageId: String, editionGuid: String?, json: String) {
        writableDatabase.insertWithOnConflict("bookmarks", null, ContentValues().apply {
            // The replace renews created, so bookmarking a page again moves it to the front of
            // getBookmarks.
            put("page_id", pageId); put("edition_guid", editionGuid); put("created", System.currentTimeMillis()); put("json", json)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * True only when a row was actually deleted.
     */
    fun removeBookmark(pageId: String): Boolean = writableDatabase.delete("bookmarks", "page_id = ?", arrayOf(pageId)) > 0

    fun bookmarkedPageIds(): Set<String> = strings("SELECT page_id FROM bookmarks", emptyArray()).toSet()

    /** Bookmarked pages' JSON, newest bookmark first. */
    fun getBookmarks(): List<String> = strings("SELECT json FROM bookmarks ORDER BY created DESC", emptyArray())

    fun getHash(editionGuid: String, pageType: String): String? =
        strings("SELECT hash FROM hashes WHERE edition_guid = ? AND page_type = ?", arrayOf(editionGuid, pageType)).firstOrNull()

    fun putHash(editionGuid: String, pageType: String, hash: String?) {
        writableDatabase.insertWithOnConflict("hashes", null, ContentValues().apply {
            put("edition_guid", editionGuid); put("page_type", pageType); put("hash", hash)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun removeHashes(editionGuid: String) {
        writableDatabase.delete("hashes", "edition_guid = ?", arrayOf(editionGuid))
    }

    fun deleteAll() {
        val db = writableDatabase
        // Empties all four tables and keeps the schema.
        for (table in listOf("editions", "pages", "bookmarks", "hashes")) db.delete(table, null, null)
    }

    /**
     * Reads column 0 of every row as a string; the cursor is closed by use.
     */
    private fun strings(sql: String, args: Array<String>): List<String> = readableDatabase.rawQuery(sql, args).use { c ->
        generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
    }
}
