package fi.selbenix.maggio.library.news

import com.google.gson.JsonElement
import com.google.gson.JsonObject

fun parseString(key: String, dict: JsonObject): String? {
    return parseString(dict[key])
}

/**
 * Returns null for a missing value, a non-primitive, or a non-string primitive; numbers and
 * booleans are never converted.
 */
fun parseString(value: JsonElement?): String? {
    return if (value == null) {
        null
    } else if (!value.isJsonPrimitive) {
        null
    } else {
        val primitive = value.asJsonPrimitive
        if (!primitive.isString) {
            null
        } else {
            primitive.asString
        }
    }
}
