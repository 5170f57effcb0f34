/*
 * A Gson deserializer turning one photo JSON object into a NewsPhoto. Only remote_url is required;
 * other text fields become null when missing or not strings, and flags are false unless given as a
 * JSON true. The top-level parseString helpers are shared by other parsers in the package.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import fi.selbenix.maggio.library.news.model.NewsPhoto
import java.lang.reflect.Type

/**
 * Builds a NewsPhoto from a gallery photo object; the photo's analytics data is kept as JSON text.
 */
class NewsPhotoParser : JsonDeserializer<NewsPhoto> {
    override fun deserialize(json: JsonElement, typeOfT: Type?, context: JsonDeserializationContext?): NewsPhoto {
        // Arrays, primitives and JSON null are rejected here before any field is read.
        if (!json.isJsonObject) throw JsonParseException("Photo is not an object")
        val dict = json.asJsonObject
        val url = parseString("remote_url", dict) ?: throw JsonParseException("Photo has no remote_url")
        return NewsPhoto(
            url = url,
            caption = parseString("caption", dict),
            localName = parseString("local_name", dict),
            publisherUrl = parseString("publisher_remote_url", dict),
            requiredByHtml = parseBoolean(dict["required_by_html"]),
            analyticsData = dict["analytics_data"]?.takeIf { it.isJsonObject }?.toString(),
            canScale = parseBoolean(dict["can_scale"]),
        )
    }

    /**
     * A string "true" or a number still gives false; only a JSON boolean true counts.
     */
    private fun parseBoolean(value: JsonElement?): Boolean =
        value != null && value.isJsonPrimitive && value.asJsonPrimitive.isBoolean && value.asBoolean
}

/**
 * A missing key reaches the element overload as null and returns null.
 */
fun parseString(key: String, dict: JsonObject): String? {
    return parseString(dict[key])
}

fun parseString(value: JsonElement?): String? {
    return if (value == null) {
        null
    } else if (!value.isJsonPrimitive) {
        null
    } else {
        val primitive = value.asJsonPrimitive
        // Numbers and booleans give null rather than being converted to text.
        if (!primitive.isString) {
            null
        } else {
            primitive.asString
        }
    }
}
