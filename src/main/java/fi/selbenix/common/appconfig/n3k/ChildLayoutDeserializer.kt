/*
 * Gson deserializer that picks a ChildLayout from which marker key a JSON object contains, never
 * reading that key's value; a non-object, or an object with neither lv nor fh, raises
 * JsonParseException.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import java.lang.reflect.Type

internal class ChildLayoutDeserializer : JsonDeserializer<ChildLayout> {
    override fun deserialize(
        jsonElement: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): ChildLayout {
        // A null context is rejected first, before the element is inspected at all.
        if (context == null) {
            throw JsonParseException("Context required")
        }

        if (jsonElement is JsonObject) {
            // Order matters: an object holding both lv and fh yields LINEAR_VERTICAL, because lv
            // is checked first.
            return when {
                jsonElement["lv"] != null -> ChildLayout.LINEAR_VERTICAL
                jsonElement["fh"] != null -> ChildLayout.FLOW_HORIZONTAL
                else -> throw JsonParseException("Unrecognized ChildLayout value $jsonElement")
            }
        } else {
            throw JsonParseException("Expected a JSON object for ChildLayout, got $jsonElement")
        }
    }
}
