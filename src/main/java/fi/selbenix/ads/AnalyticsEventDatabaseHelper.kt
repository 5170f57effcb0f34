/*
 * Stores ad analytics events waiting for upload in one SQLite table and key/value settings such as
 * the user token in another. Rows are read oldest first, and uploaded rows are deleted by id, so
 * events added during an upload survive. Each application identifier gets its own database file.
 */
package fi.selbenix.ads

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The ad analytics events waiting for upload, one row of event JSON each, and the user token.
 */
class AnalyticsEventDatabaseHelper(context: Context, applicationIdentifier: String) :
    SQLiteOpenHelper(context, databaseName(applicationIdentifier), null, 1) {

    /**
     * AUTOINCREMENT ids grow with insertion order, which gives events its oldest-first order.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT NOT NULL)")
        db.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT)")
    }

    /**
     * The schema is at version 1, so there is nothing to migrate.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun addEvent(json: String) {
        writableDatabase.insert("events", null, ContentValues().apply { put("json", json) })
    }

    /** The oldest [limit] events as (row id, JSON) pairs. */
    fun events(limit: Int): List<Pair<Long, String>> =
        readableDatabase.query("events", arrayOf("id", "json"), null, null, null, null, "id", limit.toString())
            .use { cursor ->
                val result = mutableListOf<Pair<Long, String>>()
                // Rows arrive sorted by id ascending, capped at limit.
                while (cursor.moveToNext()) result.add(cursor.getLong(0) to cursor.getString(1))
                result
            }

    fun deleteEvents(ids: Collection<Long>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // All deletes commit together or not at all.
            ids.forEach { db.delete("events", "id = ?", arrayOf(it.toString())) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun deleteAllEvents() {
        writableDatabase.delete("events", null, null)
    }

    fun getSetting(key: String): String? =
        readableDatabase.query("settings", arrayOf("value"), "key = ?", arrayOf(key), null, null, null)
            .use { if (it.moveToFirst()) it.getString(0) else null }

    fun setSetting(key: String, value: String?) {
        // A null value removes the key, so getSetting then returns null.
        if (value == null) {
            writableDatabase.delete("settings", "key = ?", arrayOf(key))
        } else {
            // CONFLICT_REPLACE overwrites the row for an existing key.
            writableDatabase.insertWithOnConflict(
                "settings", null,
                ContentValues().apply { put("key", key); put("value", value) },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
        }
    }

    companion object {
        private fun databaseName(applicationIdentifier: String) = "richie-ads-analytics-$applicationIdentifier.db"

        @JvmStatic
        fun deleteDatabase(context: Context, applicationIdentifier: String): Boolean =
            context.deleteDatabase(databaseName(applicationIdentifier))
    }
}
