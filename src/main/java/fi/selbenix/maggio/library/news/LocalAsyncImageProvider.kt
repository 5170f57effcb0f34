package fi.selbenix.maggio.library.news

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.coroutineSingle
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.maggio.library.news.cache.NewsCache
import io.reactivex.Single
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * List images from the offline news cache: the image of exactly this URL, or the largest cached
 * variant of it with any query parameters. Empty when not cached.
 */
class LocalAsyncImageProvider(
    private val existingImage: (URL) -> Single<Optional<Bitmap>>,
    private val largestImageIgnoringQueryParameters: (URL) -> Single<Optional<Bitmap>>,
) {
    fun existingImage(url: URL): Single<Optional<Bitmap>> = existingImage.invoke(url)

    fun largestImageIgnoringQueryParameters(url: URL): Single<Optional<Bitmap>> = largestImageIgnoringQueryParameters.invoke(url)
}

/**
 * Runs block on the news cache (when there is one) off the main thread; the result arrives on the
 * main thread, empty when there is no cache or block fails.
 */
fun newsCacheImage(newsCache: Single<Optional<NewsCache>>, block: suspend (NewsCache) -> Bitmap?): Single<Optional<Bitmap>> =
    newsCache.flatMap { optional ->
        val cache = optional.value ?: return@flatMap Single.just(Optional<Bitmap>(null))
        coroutineSingle<Optional<Bitmap>>(imageScope) { emitter -> emitter.onSuccessIfNotDisposed(Optional(block(cache))) }
            .onErrorReturn { Optional(null) }
    }.observeOn(UiScheduler.scheduler)

private val imageScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

suspend fun NewsCache.existingImage(url: URL): Bitmap? = asset(url)?.data?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }

suspend fun NewsCache.largestImageIgnoringQueryParameters(url: URL): Bitmap? =
    largestAssetIgnoringQueryParameters(url)?.data?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
