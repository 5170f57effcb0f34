/*
 * Stores the ids as one JSON array string under a single preferences key. Every read parses the
 * string again, and every write replaces the whole array.
 */
package fi.selbenix.maggio.library.localnews

import android.content.SharedPreferences
import androidx.core.content.edit
import org.json.JSONArray

/**
 * The feeds (tab ids) the user picked for the local news, in the order picked.
 */
class LocalNewsFeedIdListManager(private val preferences: SharedPreferences) {
    /**
     * A missing or unparsable value reads as an empty list.
     */
    var ids: List<String>
        get() = preferences.getString(KEY, null)?.let { json ->
            runCatching { JSONArray(json).let { array -> List(array.length()) { array.getString(it) } } }.getOrNull()
        } ?: emptyList()
        set(value) = preferences.edit { putString(KEY, JSONArray(value).toString()) }

    /**
     * A new id is appended at the end, and an id already present is skipped. The check and the
     * write each read the preferences again.
     */
    fun add(id: String) {
        if (id !in ids) ids = ids + id
    }

    /**
     * List minus an element removes only its first occurrence.
     */
    fun remove(id: String) {
        ids = ids - id
    }

    private companion object {
        const val KEY = "LocalNewsFeedIdListManager.ids"
    }
}
