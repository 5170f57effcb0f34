/*
 * Downloads an article's gallery photos and other assets and stores each one in NewsCache under
 * the article's identification. Each photo is fetched on the network context, from a screen-sized
 * scaled URL when it can scale. Its dimensions are then read on the CPU pool before saving. Plain
 * assets are saved without a size. Failed fetches are skipped without error, and items are handled
 * one at a time, in order.
 */
package fi.selbenix.maggio.library.news.cache

import android.content.Context
import android.graphics.BitmapFactory
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.IntSize
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.maggio.library.news.NewsNetworkingResult
import fi.selbenix.maggio.library.news.model.NewsPhoto
import java.net.URL
import kotlinx.coroutines.withContext

class SingleArticleAssetsSaver(
    context: Context,
    private val newsCache: NewsCache,
    private val newsNetworking: NewsNetworking,
) {
    /**
     * Computed once at construction, and reused for every scaled photo URL.
     */
    private val maxScreenSize: IntSize = context.maxScreenSizeForNewsCache()

    private fun photoUrl(photo: NewsPhoto): String {
        if (!photo.canScale) {
            return photo.url
        }
        return ScaledImageUrlProvider.scaledImageUrl(photo.url, maxScreenSize, 1, ScaledImageUrlProvider.ScaledImageMode.FIT)
    }

    /**
     * Reads the image dimensions without decoding the pixels, or null if they can't be read.
     */
    internal fun readImageSize(bytes: ByteArray): IntSize? {
        val options = BitmapFactory.Options()
        // With inJustDecodeBounds set, decoding builds no bitmap and only fills outWidth and
        // outHeight, which stay -1 when the bytes cannot be decoded.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        return if (options.outWidth == -1 || options.outHeight == -1) {
            null
        } else {
            IntSize(options.outWidth, options.outHeight)
        }
    }

    suspend fun cache(article: NewsArticleFeedArticle, articleId: NewsArticleIdentification) {
        // Only photos that have a localName are cached; a null gallery list means no photos.
        article.photoGalleries?.flatten()?.filter { it.localName != null }?.forEach { photo ->
            val imageUrl = photoUrl(photo)
            val pair = withContext(CoroutineContexts.network) {
                val resultContent = newsNetworking.fetchAsset(imageUrl)
                if (resultContent is NewsNetworkingResult.Ok) {
                    // use closes the stream once all bytes are read, and this blocking read runs
                    // inside the network context.
                    Pair(resultContent.content.use { it.readBytes() }, resultContent.mimeType)
                } else {
                    null
                }
            }
            if (pair != null) {
                val (bytes, mimeType) = pair

                val size = withContext(CoroutineContexts.cpuPool) {
                    readImageSize(bytes)
                }

                // Keyed by the URL actually requested, so a scaled photo is stored under its
                // scaled address rather than under photo.url.
                newsCache.saveAsset(articleId, URL(imageUrl), mimeType, size, bytes)

            }
        }

        article.assets?.forEach { asset ->
            val pair = withContext(CoroutineContexts.network) {
                val resultContent = newsNetworking.fetchAsset(asset.url)
                if (resultContent is NewsNetworkingResult.Ok) {
                    Pair(resultContent.content.use { it.readBytes() }, resultContent.mimeType)
                } else {
                    null
                }
            }
            if (pair != null) {
                val (bytes, mimeType) = pair

                // Plain assets are never decoded, so they are stored without a size.
                newsCache.saveAsset(articleId, URL(asset.url), mimeType, imageSize = null, bytes)
            }
        }
    }
}
