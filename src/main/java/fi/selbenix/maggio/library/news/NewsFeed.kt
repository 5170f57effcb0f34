package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName

/**
 * A parsed news feed. Either items or asset (the purchase-flow asset shown instead of a list) is
 * set. hash identifies the feed JSON (see NewsFeedParser); contentFilePath is the file the feed
 * JSON was stored in, if any.
 */
data class NewsFeed(
    val url: String = "",
    val hash: String = "",
    @SerializedName("articles") val items: List<NewsItem>? = null,
    @SerializedName("asset") val asset: String? = null,
    @SerializedName("section") val section: Section? = null,
    val contentFilePath: String? = null,
) {
    data class Section(@SerializedName("name") val name: String?)

    val articles: List<NewsArticle>? get() = items?.filterIsInstance<NewsArticle>()
}
