package fi.selbenix.maggio.library.news.configuration

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * How the app reads one news feed (a tab's "news_feed_config"). articlesDisplayConfiguration is
 * filled in by the app config parser; until then it is supportedColors.
 */
@Parcelize
data class NewsFeedClientConfiguration(
    val url: String,
    val mergeConfig: NewsFeedMergeConfiguration?,
    val supportedColors: NewsArticlesDisplayConfiguration?,
    val triggerRefreshOnStoreKeys: Set<String>,
    val sendAuthorizationHeader: Boolean = false,
    var articlesDisplayConfiguration: NewsArticlesDisplayConfiguration? = supportedColors,
) : Parcelable {

    /** The JSON form, as Gson reads it. */
    data class Raw(
        @SerializedName("url") val url: String?,
        @SerializedName("merge") val merge: NewsFeedMergeConfiguration?,
        @SerializedName("trigger_refresh_on_store_keys") val triggerRefreshOnStoreKeys: List<String>?,
        @SerializedName("send_authorization_header") val sendAuthorizationHeader: Boolean?,
    )

    companion object {
        /** Null when the raw configuration has no url. */
        fun fromRaw(raw: Raw): NewsFeedClientConfiguration? {
            val url = raw.url?.takeIf { it.isNotBlank() } ?: return null
            return NewsFeedClientConfiguration(
                url = url,
                mergeConfig = raw.merge,
                supportedColors = null,
                triggerRefreshOnStoreKeys = raw.triggerRefreshOnStoreKeys.orEmpty().toSet(),
                sendAuthorizationHeader = raw.sendAuthorizationHeader ?: false,
            )
        }
    }
}
