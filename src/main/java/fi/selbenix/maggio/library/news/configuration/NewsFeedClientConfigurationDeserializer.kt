/*
 * Lets Gson build a NewsFeedClientConfiguration in two steps: it first deserializes the JSON into
 * the Raw shape through the context, then converts it with fromRaw.
 */
package fi.selbenix.maggio.library.news.configuration

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

class NewsFeedClientConfigurationDeserializer : JsonDeserializer<NewsFeedClientConfiguration> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): NewsFeedClientConfiguration {
        // The Raw step cannot run without a context, so a missing one fails at once.
        val jsonContext = context ?: throw JsonParseException("Null context")
        val raw: NewsFeedClientConfiguration.Raw = jsonContext.deserialize(json, NewsFeedClientConfiguration.Raw::class.java)
        // A null from fromRaw becomes a parse error that includes the Raw value's string form.
        return NewsFeedClientConfiguration.fromRaw(raw) ?: throw JsonParseException("Couldn't convert raw to NewsFeedClientConfiguration: $raw")
    }
}
