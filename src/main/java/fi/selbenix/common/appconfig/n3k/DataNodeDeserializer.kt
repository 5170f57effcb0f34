/*
 * Reads a DataNode from a JSON object. The only recognised shape is a fallbackImage key, whose
 * value Gson deserializes as FallbackImageNode and wraps in DataNode.FallbackImage. Anything else
 * raises JsonParseException.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import java.lang.reflect.Type

internal class DataNodeDeserializer : JsonDeserializer<DataNode> {
    override fun deserialize(
        jsonElement: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): DataNode {
        if (context == null) {
            throw JsonParseException("Context required")
        }

        return when (jsonElement) {
            is JsonObject -> {
                // Only the fallbackImage member is read, so other keys in the object neither fail
                // nor change the result.
                val node: JsonElement = jsonElement["fallbackImage"]
                    ?: throw JsonParseException("Unrecognized DataNode type $jsonElement")
                val value = context.deserialize<FallbackImageNode>(node, FallbackImageNode::class.java)
                DataNode.FallbackImage(value)
            }
            else -> throw JsonParseException("Expected a JSON object for DataNode, got $jsonElement")
        }
    }
}
