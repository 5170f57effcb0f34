/*
 * Gson deserializer that turns a JSON array into a list of NewsAsset, parsing each element with
 * its own Gson instance and skipping JSON nulls with a warning.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.news.model.NewsAsset

import java.lang.reflect.Type

class NewsAssetListDeserializer : JsonDeserializer<List<NewsAsset>> {

    private val gson = Gson()

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): List<NewsAsset>? {
        // A missing element yields a null list, not an empty one.
        if (json == null) {
            return null
        }
        val feedItems = mutableListOf<NewsAsset>()
        // asJsonArray throws when the element is not an array, so such input fails the parse
        // instead of returning null.
        for (feedAssetJson in json.asJsonArray) {
            if (feedAssetJson is JsonNull) {
                Log.warn { "Null elements in news asset list" }
                continue
            }
            val feedAsset = gson.fromJson(feedAssetJson, NewsAsset::class.java)
            feedItems.add(feedAsset)
        }
        return feedItems
    }
}
