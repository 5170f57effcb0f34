/*
 * Models an ad entry of a news feed, read from JSON by Gson and passed between Android components
 * as a Parcelable NewsItem.
 */
package fi.selbenix.maggio.library.news.banner

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.news.NewsItem
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

/**
 * A banner ad item of a news feed ("layout": "ad").
 */
@Parcelize
data class NewsBannerAd(
    @SerializedName("id") val id: String = "",
    @SerializedName("ad_provider") val adProvider: String = "",
    @SerializedName("ad_data") val adData: String? = null,
) : NewsItem() {
    /**
     * Derived from the class rather than stored, so it is left out of the parcel.
     */
    @IgnoredOnParcel
    override val itemType: NewsItemType get() = NewsItemType.AD
}
