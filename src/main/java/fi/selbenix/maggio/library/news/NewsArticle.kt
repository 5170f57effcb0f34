package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import java.util.Date
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.RawValue

/**
 * An article of a news feed, as the feed lists it. Parsed by Gson (see NewsFeedParser); the
 * overridden values are filled in after parsing.
 */
@Parcelize
data class NewsArticle(
    @SerializedName("id") val feedPublisherId: String? = null,
    @SerializedName("content_hash") val contentHash: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("section_title") val sectionTitle: String? = null,
    @SerializedName("source_feed_url") var sourceFeedUrl: String? = null,
    @SerializedName("original_index") val feedOriginalIndex: Int? = null,
    @SerializedName("date") val date: Date? = null,
    @SerializedName("list_layout_style") val layoutStyle: String? = null,
    @SerializedName("collection_title") val collectionTitle: String? = null,
    @SerializedName("collection_subtitle") val collectionSubtitle: String? = null,
    @SerializedName("collection_icon_asset") val collectionIconAsset: String? = null,
    @SerializedName("list_group_title") val listGroupTitle: String? = null,
    @SerializedName("external_browser_url") val externalBrowserUrl: String? = null,
    @SerializedName("content_external_url") var contentExternalUrl: String? = null,
    @SerializedName("swipe_disabled") val swipeDisabled: Boolean = false,
    @SerializedName("impression_beacons") val impressionBeacons: List<String>? = null,
    @SerializedName("parent") val parent: String? = null,
    @SerializedName("children") var children: List<NewsArticle>? = null,
    var overriddenOriginalIndex: Int? = null,
    var overriddenPublisherId: String? = null,
    var rawValues: @RawValue MutableMap<String, Any?>? = null,
) : NewsItem() {
    @IgnoredOnParcel
    override val itemType: NewsItemType get() = NewsItemType.ARTICLE

    val publisherId: String get() = overriddenPublisherId ?: feedPublisherId ?: ""

    val originalIndex: Int get() = overriddenOriginalIndex ?: feedOriginalIndex ?: 0

    val listLayoutStyleType: NewsListCellLayoutStyle? get() = NewsListCellLayoutStyle.fromValue(layoutStyle)

    /** Nothing to show in the app: no content hash to fetch and no URL to open. */
    val isContentless: Boolean get() = contentHash == null && contentExternalUrl == null && externalBrowserUrl == null

    fun shouldBeLoadedFromExternalUrl(): Boolean = contentExternalUrl != null

    /** Adds an article of the feed that names this one (publisher id) as its parent. */
    fun appendChild(child: NewsArticle) {
        children = children.orEmpty() + child
    }
}
