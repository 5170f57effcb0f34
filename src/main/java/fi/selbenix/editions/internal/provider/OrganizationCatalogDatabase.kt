package fi.selbenix.editions.internal.provider

import fi.selbenix.common.Log
import fi.selbenix.richiesqlite3.database.sqlite.SQLiteDatabase
import java.io.File

/**
 * The catalog file of one organisation. Its `metadata` table (key, value) holds the `issues_hash`
 * and `generation` that the server computes diffs from.
 */
internal class OrganizationCatalogDatabase(val organization: String, val file: File) {
    val path: String get() = file.absolutePath

    data class Metadata(val issuesHash: String, val generation: String)

    fun metadata(): Metadata? {
        if (!file.exists()) return null
        return try {
            withDatabase { database ->
                val values = mutableMapOf<String, String>()
                database.rawQuery("SELECT key, value FROM metadata", null).use { cursor ->
                    while (cursor.moveToNext()) values[cursor.getString(0)] = cursor.getString(1)
                }
                val hash = values["issues_hash"] ?: return@withDatabase null
                Metadata(hash, values["generation"] ?: return@withDatabase null)
            }
        } catch (e: Exception) {
            Log.warn("No metadata in ${file.name}: ${e.message}")
            null
        }
    }

    /**
     * A diff is SQL text, one statement per line, that also updates the metadata. An empty diff
     * means the file is up to date. A failure returns false; the caller then downloads the whole
     * file, which also replaces whatever part of the diff was applied.
     */
    fun applyDiff(diff: String): Boolean = try {
        withDatabase { database ->
            diff.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.forEach { database.execSQL(it) }
        }
        true
    } catch (e: Exception) {
        Log.warn("Applying catalog diff to ${file.name} failed: ${e.message}")
        false
    }

    private fun <T> withDatabase(block: (SQLiteDatabase) -> T): T {
        val database = SQLiteDatabase.openOrCreateDatabase(path, null)
        try {
            return block(database)
        } finally {
            database.close()
        }
    }
}
