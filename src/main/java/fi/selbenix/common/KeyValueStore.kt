package fi.selbenix.common

import fi.selbenix.common.interfaces.Clock
import fi.selbenix.common.interfaces.ReadWriteKeyValueStore
import java.io.File
import java.util.concurrent.Executor
import org.json.JSONObject

/**
 * String values kept in memory and saved as JSON to [file] on [executor] after each change.
 * An entry may expire; expiry is measured with [clock]. The file is read on first use.
 * File format: `{"key": {"value": "...", "expires": millis}}` (`expires` only for expiring values).
 */
class KeyValueStore(
    private val file: File,
    private val executor: Executor,
    private val clock: Clock,
) : ReadWriteKeyValueStore {

    private class Entry(val value: String, val expires: Long?)

    private val entries: MutableMap<String, Entry> by lazy { load() }
    private var pendingBytes: ByteArray? = null

    @Synchronized
    override fun get(key: String): String? {
        val entry = entries[key] ?: return null
        if (entry.expires != null && entry.expires <= clock.currentTimeMillis()) {
            entries.remove(key)
            save()
            return null
        }
        return entry.value
    }

    /** Stores [value] until it is replaced. */
    fun set(key: String, value: String) = set(key, value, 0)

    @Synchronized
    override fun set(key: String, value: String, maxAge: Int) {
        entries[key] = Entry(value, if (maxAge > 0) clock.currentTimeMillis() + maxAge * 1000L else null)
        save()
    }

    @Synchronized
    fun clear() {
        entries.clear()
        save()
    }

    private fun load(): MutableMap<String, Entry> {
        val map = mutableMapOf<String, Entry>()
        val json = if (file.exists()) Helpers.loadJsonObject(file) else null
        json?.keys()?.forEach { key ->
            val item = json.optJSONObject(key) ?: return@forEach
            val value = item.optString("value", null) ?: return@forEach
            map[key] = Entry(value, if (item.has("expires")) item.optLong("expires") else null)
        }
        return map
    }

    private fun save() {
        val json = JSONObject()
        for ((key, entry) in entries) {
            json.put(key, JSONObject().put("value", entry.value).apply { entry.expires?.let { put("expires", it) } })
        }
        pendingBytes = json.toString().toByteArray()
        executor.execute {
            // Each task writes the newest content, so writes running out of order can't go back.
            synchronized(file) {
                val bytes = synchronized(this) { pendingBytes.also { pendingBytes = null } }
                if (bytes != null) Helpers.saveBytesToDisk(file, bytes)
            }
        }
    }
}
