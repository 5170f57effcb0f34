/*
 * A Gson deserializer that turns appconfig colour JSON into a ColorGroup, normalising each string
 * with getColorString before Color.parseColor reads it.
 */
package fi.selbenix.common.appconfig

import android.graphics.Color
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

/**
 * Reads a [ColorGroup] from a colour string (used for both themes) or from an object with "dark"
 * and "light" colour strings.
 */
class ColorGroupDeserializer : JsonDeserializer<ColorGroup> {
    override fun deserialize(json: JsonElement, typeOfT: Type?, context: JsonDeserializationContext?): ColorGroup? {
        // JSON null yields no ColorGroup rather than an error.
        if (json.isJsonNull) return null
        try {
            if (json.isJsonPrimitive) {
                // A bare string such as #FFF becomes #FFFFFF and is used for both dark and light.
                return ColorGroup(parse(json.asString))
            }
            val obj = json.asJsonObject
            val dark = obj.get("dark")?.takeIf { !it.isJsonNull }?.asString ?: throw JsonParseException("Colour has no dark value: $json")
            val light = obj.get("light")?.takeIf { !it.isJsonNull }?.asString ?: throw JsonParseException("Colour has no light value: $json")
            return ColorGroup(parse(dark), parse(light))
        } catch (e: IllegalArgumentException) {
            throw JsonParseException("Invalid colour: $json", e)
        } catch (e: IllegalStateException) {
            throw JsonParseException("Invalid colour: $json", e)
        }
    }

    /**
     * Eight hex digits move the alpha first, so #11223344 becomes #44112233.
     */
    private fun parse(value: String): Int = Color.parseColor(getColorString(value))
}
