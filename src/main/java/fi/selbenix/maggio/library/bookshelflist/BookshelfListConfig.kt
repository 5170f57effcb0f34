/*
 * Configuration that Gson reads from base_url and list_ids into a base URL and an id map.
 */
package fi.selbenix.maggio.library.bookshelflist

import com.google.gson.annotations.SerializedName

data class BookshelfListConfig(
    @SerializedName("base_url")
    val baseUrl: String,
    @SerializedName("list_ids")
    val listIds: Map<String, String>,
)
