/*
 * Gson deserializer that turns a JSON object of type "consent" into a BoundParameterConsent
 * through fromConfig; any other type, or a null element, gives null.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

public class BoundParameterParser : JsonDeserializer<BoundParameter?> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): BoundParameter? {
        // asJsonObject throws if the element is not a JSON object.
        val jsonObject = json?.asJsonObject
        return when {
            jsonObject != null && jsonObject.get("type")?.asString == "consent" -> BoundParameterConsent.fromConfig(jsonObject)
            else -> null
        }
    }
}
