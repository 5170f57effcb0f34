package fi.selbenix.maggio.library.news.model

import com.google.gson.annotations.SerializedName

/**
 * A file the article HTML refers to by its local name; fetched from url.
 */
data class NewsAsset(
    @SerializedName("remote_url") val url: String,
    @SerializedName("local_name") val localName: String?,
)
