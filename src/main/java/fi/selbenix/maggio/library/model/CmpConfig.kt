package fi.selbenix.maggio.library.model

import com.google.gson.JsonElement

/**
 * An external consent management platform: its provider name and its own configuration JSON.
 */
data class CmpConfig(
    val provider: String,
    val providerConfigJson: String,
) {
    companion object {
        fun fromConfig(json: JsonElement?): CmpConfig? {
            val obj = json?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
            val provider = obj.get("provider")?.takeIf { it.isJsonPrimitive }?.asString ?: return null
            val config = obj.get("config")?.toString() ?: "{}"
            return CmpConfig(provider, config)
        }
    }
}
