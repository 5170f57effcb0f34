package fi.selbenix.common.appconfig

import android.content.SharedPreferences
import fi.selbenix.common.Log
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Keeps the last app configuration JSON that decoded as [T] in [preferences]. Keys of other SDKs
 * are ignored, and absent nullable keys read as null.
 */
class AppconfigStore<T : SdkConfig>(
    private val serializer: KSerializer<T>,
    private val preferences: SharedPreferences,
) {
    private var cached: T? = null

    private fun decode(json: String): T? =
        runCatching { JSON.decodeFromString(serializer, json) }.onFailure { Log.warn(it) }.getOrNull()

    @Synchronized
    fun getAppconfig(): T? = cached ?: preferences.getString(KEY_JSON, null)?.let { decode(it) }?.also { cached = it }

    /** Stores [json] only when it decodes; returns whether it did. */
    @Synchronized
    fun store(json: String): Boolean {
        val config = decode(json) ?: return false
        preferences.edit().putString(KEY_JSON, json).apply()
        cached = config
        return true
    }

    private companion object {
        const val KEY_JSON = "appconfig_json"
        val JSON = Json { ignoreUnknownKeys = true; explicitNulls = false }
    }
}
