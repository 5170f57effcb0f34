package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import fi.selbenix.common.javascript.JavaScriptEngine
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.maggio.library.n3k.AssetAccess
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import io.reactivex.Scheduler
import io.reactivex.Single
import org.json.JSONObject

/** The asset pack files a feed merge function is read from. */
typealias MergeAssetAccess = AssetAccess

/**
 * Merges a feed with the feeds its merge configuration names: the other feeds are downloaded
 * (each within the configured timeout; a failed one is left out) and the asset pack's merge
 * script runs `merge(feed, otherFeeds)` on them. Its JSON result replaces the feed.
 */
class MergeCallerFactory(
    private val assetAccess: Single<MergeAssetAccess>,
    private val scheduler: Scheduler,
    private val urlSingleFactory: UrlSingleFactory,
) {
    fun merge(config: NewsFeedMergeConfiguration, feedJson: String): Single<String> {
        val otherFeeds = config.urls.map { url ->
            urlSingleFactory.makeMemorySingle(UrlDownloadRequest(url = url, timeoutInMilliseconds = config.timeout * 1000L))
                .map { if (it.statusCode < 300) String(it.bytes, Charsets.UTF_8) else "" }
                .onErrorReturn { error ->
                    Log.warn("Feed merge: $url not available: ${error.message}")
                    ""
                }
        }
        val downloads = if (otherFeeds.isEmpty()) Single.just(emptyList()) else Single.zip(otherFeeds) { results -> results.map { it as String }.filter { it.isNotEmpty() } }
        return assetAccess.zipWith(downloads) { access, feeds -> access to feeds }
            .observeOn(scheduler)
            .map { (access, feeds) ->
                val script = access.data(config.functionAsset)?.toString(Charsets.UTF_8)
                    ?: throw Exception("Feed merge function ${config.functionAsset} not in the asset pack")
                JavaScriptEngine().use { engine ->
                    val others = feeds.joinToString(",", "[", "]") { "JSON.parse(${JSONObject.quote(it)})" }
                    engine.evaluate("$script\nJSON.stringify(merge(JSON.parse(${JSONObject.quote(feedJson)}), $others));") as? String
                        ?: throw Exception("Feed merge function gave no result")
                }
            }
    }
}
