/*
 * Loads article JSON and asset bytes for a publisher, trying three sources in order: a short-lived
 * in-memory ArticleCache, the optional NewsCache, and then an HTTP connection from the injected
 * provider. Articles fetched from the network are kept in memory under publisher and content hash,
 * and a lock guards that cache. articleFeedArticle wraps the blocking fetchArticle in an Rx Single
 * that is reused per article URL until it emits. Parsing runs the JSON through the optional
 * FeedTransformer and then through Gson, and also keeps a plain map of every field.
 */
package fi.selbenix.maggio.library.news

import android.net.Uri
import android.os.SystemClock
import android.text.format.DateUtils
import android.webkit.MimeTypeMap
import androidx.annotation.VisibleForTesting
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.runBlockingWithOuterScope
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.maggio.library.news.ArticleCache.CacheKey
import fi.selbenix.maggio.library.news.ArticleCache.CachedArticle
import fi.selbenix.maggio.library.news.cache.NewsCache
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.nio.charset.StandardCharsets
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.chromium.net.CronetEngine
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * A null newsCache or feedTransformer simply skips that step. scaledImageUrlProvider only rewrites
 * gallery image URLs.
 */
class NewsNetworking(
    private val connectionProvider: NewsNetworkingConnectionProvider,
    private val feedTransformer: FeedTransformer?,
    private val remoteArticlesDownloadBaseUrl: URL,
    private val newsCache: NewsCache?,
    private val scaledImageUrlProvider: (String) -> String
) {
    /**
     * All reads and writes of articleCache happen inside articleCacheLock, in findCached and
     * cache.
     */
    private val articleCache = ArticleCache()
    private val articleCacheLock = ReentrantLock()

    /**
     * Keyed by full article URL. While an entry exists, every caller asking for that URL receives
     * the same Single instance.
     */
    private val singleCache: MutableMap<String, Single<NewsNetworkingArticleData>> = mutableMapOf()
    private val singleCacheLock = ReentrantLock()
    private val mimeTypeMap = MimeTypeMap.getSingleton()

    fun articleFeedArticle(sectionFeedArticle: NewsArticle) =
        articleFeedArticle(sectionFeedArticle.publisherId, sectionFeedArticle.contentHash)

    fun articleFeedArticle(articleId: NewsArticleIdentification) =
        articleFeedArticle(articleId.publisherId, articleId.contentHash)

    /**
     * Both overloads above end here. A null contentHash gives a URL without the query parameter,
     * so it is cached under a different key than a hashed request.
     */
    fun articleFeedArticle(publisherId: String, contentHash: String?): Single<NewsNetworkingArticleData> {
        singleCacheLock.withLock {
            // publisherId becomes an encoded path segment under the base URL, and contentHash
            // becomes the content_hash query parameter.
            val url = urlForArticle(publisherId, contentHash)

            var single = singleCache[url]
            if (single == null) {
                single = Singles.fromClosure { fulfill, reject ->
                    val downloadedArticle = fetchArticle(publisherId, contentHash)
                    if (downloadedArticle != null) {
                        fulfill(downloadedArticle)
                    } else {
                        reject(Exception("Article $publisherId/$contentHash not found at $url"))
                    }
                }
                    .doOnEvent { _, _ ->
                        singleCacheLock.withLock {
                            singleCache.remove(url)
                        }
                    }
                    .subscribeOn(Schedulers.computation())
                    .observeOn(UiScheduler.scheduler)
                singleCache[url] = single
            }
            return single
        }
    }

    /**
     * Blocks the calling thread. It returns null, rather than throwing, when the status is 300 or
     * above or when any exception is logged on the network path.
     */
    fun fetchArticle(publisherId: String, contentHash: String?): NewsNetworkingArticleData? {
        val article = findCached(publisherId, contentHash)
        if (article != null) {
            return article
        }

        // A null newsCache, or a null result from it, falls through to the network request below.
        return newsCache?.let { cache ->
            runBlockingWithOuterScope {
                cache.cachedArticleRequest(publisherId, contentHash, this@NewsNetworking)
            }
        }
            ?: run {
                try {
                    val connection = connectionFromArticle(publisherId, contentHash)
                    when {
                        // HTTP_MULT_CHOICE is 300, so every 3xx, 4xx or 5xx status counts as not
                        // found.
                        connection.responseCode >= HttpURLConnection.HTTP_MULT_CHOICE -> {
                            connection.disconnect()
                            null
                        }
                        else -> {
                            val article = connection.inputStream.downloadArticle()
                            // Only hashed articles are stored, because CacheKey needs a non-null
                            // content hash.
                            if (contentHash != null) {
                                cache(article, contentHash)
                            }
                            article
                        }
                    }
                } catch (e: Exception) {
                    Log.error(e)
                    null
                }
            }
    }

    /**
     * A null hash returns null without taking the lock. Ages are measured with
     * SystemClock.uptimeMillis, not wall-clock time. The limit passed is 10 × 1000 = 10,000 ms, so
     * an entry stored at uptime 5,000 ms has an age of 11,000 ms when checked at 16,000 ms.
     */
    private fun findCached(publisherId: String, contentHash: String?) =
        contentHash?.let { nonNullContentHash ->
            articleCacheLock.withLock {
                articleCache.removeArticlesOlderThan(DateUtils.SECOND_IN_MILLIS * 10, SystemClock.uptimeMillis())
                articleCache.article(CacheKey(publisherId, nonNullContentHash))?.article
            }
        }

    /**
     * The key takes publisherId from the parsed article, not from the request. After storing, the
     * cache is trimmed to 100 entries.
     */
    private fun cache(article: NewsNetworkingArticleData, contentHash: String) =
        articleCacheLock.withLock {
            val cacheKey = CacheKey(article.article.publisherId, contentHash)
            articleCache.store(cacheKey, CachedArticle(SystemClock.uptimeMillis(), article))
            articleCache.limitSize(100)
        }

    /**
     * Yields ContentError when the article has no HTML document; otherwise the HTML is returned as
     * UTF-8 bytes labelled text/html.
     */
    fun fetchArticleHtml(publisherId: String, contentHash: String?): NewsNetworkingResult =
        fetchArticleContent(publisherId, contentHash) { fetchedArticle ->
            fetchedArticle.article.contentHTMLDocument
                ?.let { htmlContent ->
                    NewsNetworkingResult.Ok(ByteArrayInputStream(htmlContent.toByteArray(Charsets.UTF_8)), "text/html")
                } ?: NewsNetworkingResult.ContentError
        }

    fun fetchArticleAsset(
        publisherId: String,
        contentHash: String?,
        path: String
    ): NewsNetworkingResult =
        fetchArticleContent(publisherId, contentHash) { fetchedArticle ->
            fetchArticleAsset(fetchedArticle.article, path)
        }

    /**
     * Looks in the asset list first, then in every gallery flattened into one list; the first
     * match on localName wins. No match gives ContentError, while a malformed URL or any other
     * exception gives DownloadError. The MIME type comes from the requested path, not from the
     * server response.
     */
    fun fetchArticleAsset(article: NewsArticleFeedArticle, path: String): NewsNetworkingResult {
        try {
            article.assets?.find { it.localName == path }?.let {
                return fetchAsset(URL(it.url), mimeType(path, mimeTypeMap))
            }
            article.photoGalleries?.flatten()?.find { it.localName == path }?.let {
                // Only images marked canScale go through scaledImageUrlProvider.
                val url = if (it.canScale) scaledImageUrlProvider(it.url) else it.url
                return fetchAsset(URL(url), mimeType(path, mimeTypeMap))
            }
            return NewsNetworkingResult.ContentError
        } catch (e: Exception) {
            Log.error(e)
            return NewsNetworkingResult.DownloadError(e)
        }
    }

    /**
     * Fetch asset
     *
     * Blocking.
     * Assets are not cached by NewsNetworking.
     *
     * @param url The URL to fetch.
     */
    fun fetchAsset(url: String): NewsNetworkingResult {
        return fetchAsset(URL(url), mimeType(url, mimeTypeMap))
    }

    /**
     * A NewsCache hit is returned without any network access. Otherwise the whole response body is
     * buffered in memory before an Ok result is built, and a status of 300 or above yields
     * HttpError with that code.
     */
    private fun fetchAsset(url: URL, mimeType: String): NewsNetworkingResult {
        val cachedAssetRequest = newsCache?.let { cache ->
            runBlockingWithOuterScope {
                cache.cachedAssetRequest(url)
            }
        }
        if (cachedAssetRequest != null) {
            return NewsNetworkingResult.Ok(ByteArrayInputStream(cachedAssetRequest.data), mimeType)
        }

        return try {
            val connection = connectionFromUrl(url)
            val responseCode = connection.responseCode
            if (responseCode >= 300) {
                connection.disconnect()
                NewsNetworkingResult.HttpError(responseCode)
            } else {
                val stream = ByteArrayOutputStream()
                connection.inputStream.download(stream)
                NewsNetworkingResult.Ok(ByteArrayInputStream(stream.toByteArray()), mimeType)
            }
        } catch (e: Exception) {
            Log.error(e)
            NewsNetworkingResult.DownloadError(e)
        }
    }

    /**
     * appendEncodedPath does not escape publisherId, so a slash inside it adds path segments.
     * appendQueryParameter does encode the hash.
     */
    private fun urlForArticle(publisherId: String, contentHash: String?): String =
        Uri.parse(remoteArticlesDownloadBaseUrl.toString()).buildUpon().run {
            appendEncodedPath(publisherId)
            contentHash?.let { nonNullContentHash ->
                appendQueryParameter("content_hash", nonNullContentHash)
            }
            build().toString()
        }

    /**
     * Follows the same source order as fetchArticle but returns a typed result, and it asks
     * NewsCache through cachedArticleContentRequest. An exception thrown by contentHandler is
     * turned into DownloadError only on the network branch; on the two cache branches it
     * propagates to the caller.
     */
    private fun fetchArticleContent(
        publisherId: String,
        contentHash: String?,
        contentHandler: (NewsNetworkingArticleData) -> NewsNetworkingResult
    ): NewsNetworkingResult {
        val cachedArticle = findCached(publisherId, contentHash)
        if (cachedArticle != null) {
            return contentHandler(cachedArticle)
        }

        val cachedArticleRequest = newsCache?.let { cache ->
            runBlockingWithOuterScope {
                cache.cachedArticleContentRequest(publisherId, contentHash, this@NewsNetworking)
            }
        }
        if (cachedArticleRequest != null) {
            return contentHandler(cachedArticleRequest)
        }

        return try {
            val connection = connectionFromArticle(publisherId, contentHash)
            val responseCode = connection.responseCode
            if (responseCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
                connection.disconnect()
                NewsNetworkingResult.HttpError(responseCode)
            } else {
                val publisherArticleFeedArticle = connection.inputStream.downloadArticle()
                contentHash?.let { cache(publisherArticleFeedArticle, it) }
                contentHandler(publisherArticleFeedArticle)
            }
        } catch (e: Exception) {
            Log.error(e)
            NewsNetworkingResult.DownloadError(e)
        }
    }

    private fun connectionFromArticle(publisherId: String, contentHash: String?): HttpURLConnection {
        val url = URL(urlForArticle(publisherId, contentHash))
        return connectionFromUrl(url)
    }

    /**
     * If the provider returns a connection that is not HttpURLConnection, the cast throws
     * ClassCastException, which the callers' catch blocks turn into null or DownloadError.
     * useCaches lets the connection use a response cache, and connect() opens the link before
     * responseCode is read.
     */
    private fun connectionFromUrl(url: URL): HttpURLConnection =
        (connectionProvider.openConnection(url) as HttpURLConnection)
            .apply {
                useCaches = true
                connect()
            }

    /**
     * Reads the whole body into memory, and download closes the input stream.
     */
    private fun InputStream.downloadArticle(): NewsNetworkingArticleData {
        val stream = ByteArrayOutputStream()
        download(stream)
        val articleFileData = stream.toByteArray()
        return parseArticle(articleFileData)
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    internal fun parseArticle(bytes: ByteArray): NewsNetworkingArticleData {
        val articleJson = String(bytes, StandardCharsets.UTF_8)
        val possibleTransformedArticleJson = feedTransformer?.transformArticle(articleJson)
        val transformedArticleJson = possibleTransformedArticleJson ?: articleJson
        val gson = NewsFeedParser.singleArticleGson()
        val publisherArticleFeedArticle = gson.fromJson(transformedArticleJson, NewsArticleFeedArticle::class.java)

        publisherArticleFeedArticle.rawValues = parseArticleFields(transformedArticleJson)

        return NewsNetworkingArticleData(publisherArticleFeedArticle, bytes)
    }

    /**
     * Adapts CronetEngine's URLConnection API to the provider interface.
     */
    class CronetConnectionProvider(private val cronetEngine: CronetEngine) : NewsNetworkingConnectionProvider {
        @Throws(IOException::class)
        override fun openConnection(url: URL): URLConnection {
            return cronetEngine.openConnection(url)
        }
    }
}

/**
 * Copies in chunks of DEFAULT_BUFFER_SIZE (8192 bytes) until read returns -1. The finally block
 * flushes and closes both streams even when reading fails, so neither stream can be used
 * afterwards.
 */
internal fun InputStream.download(outputStream: OutputStream) {
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)

    try {
        var n: Int
        while (read(buffer).also { n = it } != -1) {
            outputStream.write(buffer, 0, n)
        }
    } finally {
        outputStream.flush()
        outputStream.close()
        close()
    }
}

private fun parseArticleArray(arr: JSONArray): List<Any?> {
    val list: MutableList<Any?> = ArrayList()
    // Unlike object members, null array elements are kept. For example, {"a":null,"b":[1,null]}
    // becomes {b=[1, null]}.
    for (i in 0 until arr.length()) {
        val element = arr.get(i)
        list.add(parseArticleValue(element))
    }
    return list
}

/**
 * Turns the org.json tree into plain Kotlin maps, lists and primitives. A top-level value that is
 * not an object is logged and gives an empty map.
 */
internal fun parseArticleFields(jsonString: String): Map<String, Any> {
    val value = JSONTokener(jsonString).nextValue()

    if (value !is JSONObject) {
        Log.error("Failed to parse article value")
        return emptyMap()
    }

    return parseArticleObject(value)
}

private fun parseArticleObject(ob: JSONObject): Map<String, Any> {
    val map = mutableMapOf<String, Any>()
    for (key in ob.keys()) {
        val value = ob.get(key)
        // JSON nulls are left out of the resulting map
        val parsed = parseArticleValue(value) ?: continue
        map[key] = parsed
    }
    return map
}

/**
 * JSONObject.NULL is checked first because it is a sentinel object rather than Kotlin null.
 * Strings, numbers and booleans pass through unchanged.
 */
private fun parseArticleValue(value: Any): Any? {
    return when (value) {
        JSONObject.NULL -> null
        is JSONObject -> parseArticleObject(value)
        is JSONArray -> parseArticleArray(value)
        else -> value
    }
}
