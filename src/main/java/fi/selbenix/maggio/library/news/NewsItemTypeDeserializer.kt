/*
 * Picks the concrete NewsItem subtype for Gson from the item's layout field. A value of "ad"
 * becomes NewsBannerAd and any other value becomes NewsArticle. A JSON value that is not an
 * object, or an object with neither layout key, is rejected with IllegalStateException.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import java.lang.reflect.Type

internal class NewsItemTypeDeserializer : JsonDeserializer<NewsItem> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): NewsItem {
        if (!json.isJsonObject) {
            throw IllegalStateException("Not a json object.")
        }
        if (!hasLayoutStyle(json)) {
            throw IllegalStateException("Wrong format for NewsItem object, \"list_layout_style\" is mandatory.")
        }
        val jsonNewsItem = json.asJsonObject
        return when {
            // The subtype's fields are filled by handing the same JSON back to the Gson context.
            // For example, {"layout":"ad"} yields NewsBannerAd.
            layoutStyle(jsonNewsItem) == "ad" -> context.deserialize(json, NewsBannerAd::class.java)
            else -> context.deserialize(json, NewsArticle::class.java)
        }
    }

    private fun hasLayoutStyle(json: JsonElement) =
        with(json.asJsonObject) { has("list_layout_style") || has("layout") }

    /**
     * When both keys are present, list_layout_style wins. asString throws if the chosen value is
     * not a primitive.
     */
    private fun layoutStyle(jsonObject: JsonObject) =
        when {
            jsonObject.has("list_layout_style") -> jsonObject["list_layout_style"].asString
            jsonObject.has("layout") -> jsonObject["layout"].asString
            else -> throw IllegalStateException("does not contain layout style")
        }
}
