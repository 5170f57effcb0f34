package fi.selbenix.common.ui

import androidx.collection.LruCache
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.QueryKeyValuePair
import fi.selbenix.common.extensions.queryParams
import fi.selbenix.common.networking.NetworkUtils
import java.net.MalformedURLException
import java.net.URL

/**
 * Singleton that provides scaled image URLs.
 */
object ScaledImageUrlProvider {

    /**
     * Holds at most 1024 scaled URLs; once full, the least recently used entry is evicted.
     */
    private val urlCache: LruCache<CoverUrlCacheKey, String> = LruCache<CoverUrlCacheKey, String>(1024)

    /**
     * Returns a scaled image URL for the given [imageUrl], scaled to [targetSize].
     * The [scale] is sent as the device pixel ratio of the scaled image.
     * The optional [mode] determines how the scaled image fits the [targetSize]. Defaults to [ScaledImageMode.STRETCH].
     */
    public fun scaledImageUrl(imageUrl: String,
                              targetSize: IntSize,
                              scale: Int,
                              mode: ScaledImageMode = ScaledImageMode.STRETCH,
                              centerX: Float? = null,
                              centerY: Float? = null): String {
        return ScaledImageUrlProvider.scaledImageUrl(imageUrl, targetSize.width, targetSize.height, mode, scale, centerX, centerY)
    }

    /**
     * Returns a scaled image URL for the given [imageUrl], scaled to [width] and [height].
     * The [scale] is sent as the device pixel ratio of the scaled image.
     * The optional [mode] determines how the scaled image fits the [width] and [height]. Defaults to [ScaledImageMode.STRETCH].
     */
    public fun scaledImageUrl(imageUrl: String,
                              width: Int,
                              height: Int,
                              mode: ScaledImageMode = ScaledImageMode.STRETCH,
                              scale: Int,
                              centerX: Float? = null,
                              centerY: Float? = null): String {
        val centeredImageUrl: String = ScaledImageUrlProvider.centeredImageUrl(imageUrl, centerX, centerY)
        // The key uses the centered URL, so the same image with different center points gets
        // separate cache entries.
        val cacheKey: CoverUrlCacheKey = CoverUrlCacheKey("$centeredImageUrl\n$scale", width, height, mode)
        val cachedUrl: String? = ScaledImageUrlProvider.urlCache[cacheKey]
        if (cachedUrl != null) {
            return cachedUrl
        }

        val url: URL
        try {
            url = URL(centeredImageUrl)
        } catch (e: MalformedURLException) {
            Log.error(e)
            // A URL that cannot be parsed is returned unscaled and is not cached, so it is parsed
            // again on every call.
            return centeredImageUrl
        }

        val scaledImageUrl: String = ScaledImageUrlProvider.urlStringByReplacingQuery(url,
            NetworkUtils.queryStringFromQueryParams(
                ScaledImageUrlProvider.queryParamsByModifyingOriginalParams(
                    url = url,
                    targetWidth = width,
                    targetHeight = height,
                    devicePixelRatio = scale,
                    mode = mode))
        )
        ScaledImageUrlProvider.urlCache.put(cacheKey, scaledImageUrl)

        return scaledImageUrl
    }

    private fun queryParamsByModifyingOriginalParams(url: URL,
                                                     targetWidth: Int,
                                                     targetHeight: Int,
                                                     devicePixelRatio: Int,
                                                     mode: ScaledImageMode): List<QueryKeyValuePair> {
        // Existing width, height, dpr and mode values are removed before the targets are added, so each
        // key appears only once. For a query of width=10&q=80 with a 200x300 CROP at scale 2, the
        // list becomes q=80, width=200, height=300, dpr=2, mode=crop. Remaining parameters keep
        // their order and the new ones go at the end.
        val queryParams: List<QueryKeyValuePair> = url.queryParams().filter {
            it.key != "width" &&
                it.key != "height" &&
                it.key != "dpr" &&
                it.key != "mode" // we'll replace these
        }

        return queryParams.toMutableList().apply {
            add(QueryKeyValuePair(key = "width", value = targetWidth.toString()))
            add(QueryKeyValuePair(key = "height", value = targetHeight.toString()))
            add(QueryKeyValuePair(key = "dpr", value = devicePixelRatio.toString()))
            add(QueryKeyValuePair(key = "mode", value = mode.modeString))
        }
    }

    /**
     * Returns a centered image URL for the given image.
     * Used as part of computing the cache key for [scaledImageUrl] to easily modify the same image by different center points.
     * @param imageUrl - The original cover image URL
     * @param centerX - The horizontal center of the image
     * @param centerY - The vertical center of the image
     */
    fun centeredImageUrl(imageUrl: String,
                         centerX: Float? = null,
                         centerY: Float? = null): String {
        // Both coordinates are needed; if either is null, the input is returned untouched.
        if (centerX == null || centerY == null) {
            return imageUrl
        }

        val url: URL
        try {
            url = URL(imageUrl)
        } catch (e: MalformedURLException) {
            Log.error(e)
            return imageUrl
        }

        return ScaledImageUrlProvider.urlStringByReplacingQuery(url,
            NetworkUtils.queryStringFromQueryParams(
                queryParams = ScaledImageUrlProvider.centeredQueryParamsByModifyingOriginalParams(url, centerX, centerY)
            )
        )
    }

    private fun centeredQueryParamsByModifyingOriginalParams(
        url: URL,
        centerX: Float,
        centerY: Float
    ): List<QueryKeyValuePair> {
        // Any earlier center values are replaced rather than repeated. They are written with
        // Float.toString, so 0.5f becomes "0.5".
        return url.queryParams().filter { it.key != "center-x" && it.key != "center-y" }.toMutableList().apply {
            add(QueryKeyValuePair(key = "center-x", value = centerX.toString()))
            add(QueryKeyValuePair(key = "center-y", value = centerY.toString()))
        }
    }

    private fun urlStringByReplacingQuery(url: URL, query: String): String {
        val urlString: String = url.toString()
        val originalQuery: String? = url.query
        return if (originalQuery != null && !originalQuery.isBlank()) {
            // The new query is swapped in by matching the old query text within the whole URL
            // string. With no query, or a blank one, the new query is appended after "?".
            urlString.replaceFirst("?$originalQuery", "?$query")
        } else {
            "$urlString?$query"
        }
    }

    /**
     * Being a data class gives the value equality and hashing that cache lookups rely on.
     */
    data class CoverUrlCacheKey(val imageUrl: String, val width: Int, val height: Int, val mode: ScaledImageMode)

    enum class ScaledImageMode {
        CROP, FIT, STRETCH;

        /**
         * These lowercase strings are sent as the "mode" query value.
         */
        internal val modeString: String
            get() {
                return when (this) {
                    CROP -> { "crop" }
                    FIT -> { "fit" }
                    STRETCH -> { "stretch" }
                }
            }
    }
}
