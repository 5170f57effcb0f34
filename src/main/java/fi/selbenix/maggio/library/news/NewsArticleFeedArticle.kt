package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.news.model.NewsAsset
import fi.selbenix.maggio.library.news.model.NewsPhoto
import java.util.Date
import java.util.UUID

/**
 * A full article as the article endpoint serves it: the HTML document, its assets and photo
 * galleries, and the paywall fields. Parsed with NewsFeedParser.singleArticleGson().
 */
data class NewsArticleFeedArticle(
    @SerializedName("id") val publisherId: String = "",
    @SerializedName("content_hash") val contentHash: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("section_title") val sectionTitle: String? = null,
    @SerializedName("date") val date: Date? = null,
    @SerializedName("share_link_url") val shareLinkUrl: String? = null,
    @SerializedName("content_html_document") val contentHTMLDocument: String? = null,
    @SerializedName("assets") val assets: List<NewsAsset>? = null,
    @SerializedName("photos") val photoGalleries: List<List<NewsPhoto>>? = null,
    @SerializedName("analytics_data") val analyticsData: String? = null,
    @SerializedName("access_entitlements") val accessEntitlements: List<String>? = null,
    @SerializedName("metered") val metered: Boolean? = null,
    @SerializedName("prefers_overlay_paywall") val prefersOverlayPaywall: Boolean = false,
    @SerializedName("content_external_url") val contentExternalUrl: String? = null,
    @SerializedName("external_browser_url") val externalBrowserUrl: String? = null,
    @SerializedName("swipe_disabled") val swipeDisabled: Boolean = false,
) {
    var rawValues: Map<String, Any?>? = null

    /** The publisher id when it is a UUID, else a UUID made from it. */
    fun uuid(): UUID = try {
        UUID.fromString(publisherId)
    } catch (e: IllegalArgumentException) {
        UUID.nameUUIDFromBytes(publisherId.toByteArray())
    }

    /** The list form of this article, e.g. for opening it in the reader. */
    fun makeArticle(): NewsArticle = NewsArticle(
        feedPublisherId = publisherId,
        contentHash = contentHash,
        title = title,
        sectionTitle = sectionTitle,
        date = date,
        externalBrowserUrl = externalBrowserUrl,
        contentExternalUrl = contentExternalUrl,
        swipeDisabled = swipeDisabled,
        rawValues = rawValues?.toMutableMap(),
    )
}
