package fi.selbenix.common

import kotlinx.serialization.json.Json

object JsonSerialization {
    private val default = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    /** Json for reading server data: unknown keys are skipped and a missing nullable value is null. */
    @JvmStatic
    fun getDefault(): Json = default
}
