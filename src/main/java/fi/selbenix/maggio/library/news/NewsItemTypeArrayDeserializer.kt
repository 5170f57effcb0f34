package fi.selbenix.maggio.library.news

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import fi.selbenix.common.Log
import java.lang.reflect.Type

/**
 * Parses a list of feed items one by one; null entries and items that fail to parse are left out
 * with a warning, so one bad item does not drop the feed.
 */
internal class NewsItemTypeArrayDeserializer : JsonDeserializer<List<NewsItem>> {
    override fun deserialize(json: JsonElement, typeOfT: Type?, context: JsonDeserializationContext): List<NewsItem> {
        if (!json.isJsonArray) throw IllegalStateException("Not a json array.")
        return json.asJsonArray.mapNotNull { element ->
            if (element.isJsonNull) return@mapNotNull null
            try {
                context.deserialize<NewsItem>(element, NewsItem::class.java)
            } catch (e: Exception) {
                Log.warn("Skipping news item that could not be parsed: ${e.message}")
                null
            }
        }
    }
}
