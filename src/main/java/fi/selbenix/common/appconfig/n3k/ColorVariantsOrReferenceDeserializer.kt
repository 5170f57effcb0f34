/*
 * Builds a ColorVariantsOrReference from a JSON object. A value key is handed back to Gson as
 * ColorVariants and wrapped in Value. Otherwise a ref array of strings becomes a Ref. A
 * non-object, or an object with neither key, raises JsonParseException.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import fi.selbenix.common.arrayWithName
import fi.selbenix.common.getStringValueOrNull
import java.lang.reflect.Type

internal class ColorVariantsOrReferenceDeserializer : JsonDeserializer<ColorVariantsOrReference> {
    override fun deserialize(
        jsonElement: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): ColorVariantsOrReference {
        if (context == null) {
            throw JsonParseException("Context required")
        }

        if (jsonElement is JsonObject) {
            val variantsOrRef = when {
                // When both value and ref are present, value wins and ref is never read.
                jsonElement["value"] != null -> {
                    val colorVariants: ColorVariants =
                        context.deserialize(jsonElement["value"], ColorVariants::class.java)
                    ColorVariantsOrReference.Value(colorVariants)
                }
                else -> {
                    // A null result from arrayWithName means the object matches neither form, so
                    // it is rejected.
                    val rawRef = arrayWithName(jsonElement, "ref")
                        ?: throw JsonParseException("Unrecognized ColorVariantsOrReference value $jsonElement")
                    // An empty ref array yields a Ref holding an empty list. Any element for which
                    // getStringValueOrNull returns null fails the whole reference, so a partial
                    // Ref is never built.
                    ColorVariantsOrReference.Ref(rawRef.map {
                        getStringValueOrNull(it)
                            ?: throw JsonParseException("ColorReference values must be strings, was $it")
                    })
                }
            }
            return variantsOrRef
        } else {
            throw JsonParseException("Expected a JSON object for ColorVariantsOrReference, got $jsonElement")
        }
    }
}
