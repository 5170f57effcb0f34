/*
 * Holds one editorial pick as Gson maps it from JSON, with each property bound to its snake_case
 * key through @SerializedName.
 */
package fi.selbenix.maggio.library.editorialpicks

import com.google.gson.annotations.SerializedName

data class EditorialPick(
    @SerializedName("headline")
    val headline: String,
    @SerializedName("banner")
    val banner: String,
    @SerializedName("maggio_guid")
    val maggioGuid: String,
    @SerializedName("page_number")
    val pageNumber: Int,
    @SerializedName("image_url")
    val imageUrl: String
)
