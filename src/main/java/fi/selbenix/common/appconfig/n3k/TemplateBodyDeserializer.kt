/*
 * Builds one of the two TemplateBody variants from a JSON object through Gson. It picks the
 * variant by which key is present and hands the nested value to the context, which deserializes it
 * as that variant's type.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import java.lang.reflect.Type

class TemplateBodyDeserializer : JsonDeserializer<TemplateBody> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): TemplateBody {
        if (context == null) throw JsonParseException("Context required")
        // Arrays, strings, numbers and nulls are rejected here, before any key lookup.
        if (json !is JsonObject) throw JsonParseException("Expected a JSON object for TemplateBody, got $json")

        // textStyle is checked first, so an object carrying both keys becomes a TextStyle and its
        // expression value is ignored.
        val textStyleTemplate = json["textStyle"]
        if (textStyleTemplate != null)
            return TemplateBody.TextStyle(
                context.deserialize(textStyleTemplate, TextStyleTemplate::class.java)
            )

        val expression = json["expression"]
        // An object with neither key, such as {} or {"kind": 1}, is an error rather than a default
        // body.
        return if (expression != null)
            TemplateBody.Expression(context.deserialize(expression, ExpressionTreeNode::class.java))
        else
            throw JsonParseException("Unrecognized TemplateBody type $json")
    }
}
