/*
 * Gson model: an optional list of optional, mutable raw article maps.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName

internal data class ArticlesDocument(
    @SerializedName("articles") val articles: List<MutableMap<String, Any?>?>?
)
