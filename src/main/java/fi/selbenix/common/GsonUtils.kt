package fi.selbenix.common

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/** The array under [name] in [jsonObject], or null when there is none or it is not an array. */
fun arrayWithName(jsonObject: JsonObject, name: String): JsonArray? =
    jsonObject.get(name)?.takeIf { it.isJsonArray }?.asJsonArray

/** The string value of [jsonElement], or null when it is not a JSON string. */
fun getStringValueOrNull(jsonElement: JsonElement): String? =
    jsonElement.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
