/*
 * Converts a map of analytics values into a Gson tree, recursing through nested maps and lists and
 * turning strings, booleans and numbers into primitives. Unsupported values and non-String map
 * keys are logged as errors rather than failing the conversion: such values become JSON null and
 * such keys are left out.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import fi.selbenix.common.Log
import java.lang.reflect.Type

private class AnalyticsSerializer : JsonSerializer<Map<String, Any?>?> {

    override fun serialize(
        src: Map<String, Any?>?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?,
    ): JsonElement {
        // The nullable map goes to the Any? overload, which turns a null map into JSON null.
        return serialize(src)
    }

    fun serialize(value: Any?): JsonElement {
        if (value == null) {
            return JsonNull.INSTANCE
        }

        if (value is String) {
            return JsonPrimitive(value)
        }
        if (value is Boolean) {
            return JsonPrimitive(value)
        }
        if (value is Number) {
            return JsonPrimitive(value)
        }

        // The smart cast makes these calls pick the Map and List overloads, so nested containers
        // recurse into them instead of looping back here.
        if (value is Map<*, *>) {
            return serialize(value)
        }
        if (value is List<*>) {
            return serialize(value)
        }
        if (value is JsonPrimitive) {
            return value
        }

        Log.error("Unable to serialize value $value")
        return JsonNull.INSTANCE
    }

    fun serialize(map: Map<*, *>): JsonObject {
        val container = JsonObject()
        for (entry in map) {
            when (val k = entry.key) {
                is String -> {
                    container.add(k, serialize(entry.value))
                }
                else -> {
                    Log.error("Unable to serialize entry.key $k")
                }
            }
        }
        return container
    }

    fun serialize(list: List<*>): JsonArray {
        val container = JsonArray()
        for (element in list) {
            container.add(serialize(element))
        }
        return container
    }
}
