/*
 * Plugs into Gson as a deserializer for ByteArray values and ignores the type and context
 * arguments. The cast runs only after isJsonPrimitive holds. A numeric primitive such as 42 fails
 * isString and yields null rather than bytes.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import java.lang.reflect.Type

/**
 * Deserializes a JSON string primitive into its UTF-8 bytes; anything else yields null.
 */
class NewsArticleContentHtmlDeserializer : JsonDeserializer<ByteArray> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): ByteArray? {
        return if (json != null && json.isJsonPrimitive && (json as JsonPrimitive).isString) {
            json.asString.encodeToByteArray()
        } else {
            null
        }
    }
}
