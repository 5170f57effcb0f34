/*
 * Serves edition covers either as scaled Bitmaps or as raw bytes. Each method checks the disk
 * cache on fsScheduler first and downloads through the shared queue only when the cache cannot
 * answer. Both online paths fall back to their cache-only counterpart on any error. Downloaded
 * data is written back to the cache only under each method's own condition.
 */
package fi.selbenix.editions.internal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.editions.Edition
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.net.URL
import java.util.concurrent.Executor
import kotlin.math.min
import kotlin.math.round

// This class combines edition cover on-disk caching with http loading, scaling and decoding.
internal class CoverProvider(
    private val cache: EditionsCoverCache,
    fsExecutor: Executor,
    cpuExecutor: Executor,
    downloadQueue: IUrlDownloadQueue) {

    private val urlSingleFactory = UrlSingleFactory.make(downloadQueue)
    private val fsScheduler = Schedulers.from(fsExecutor)
    private val cpuScheduler = Schedulers.from(cpuExecutor)

    /**
     * Either dimension reaching the box is enough, not both. For example, a cached 800x600 cover
     * passes against a 400x1000 box because 800 >= 400.
     */
    private fun coverSizeIsBigEnough(coverSize: IntSize, boundingBoxSize: IntSize): Boolean {
        return (coverSize.width >= boundingBoxSize.width) || (coverSize.height >= boundingBoxSize.height)
    }

    /**
     * Starting from Single.just(Unit) moves the cache read onto fsScheduler. A missing cover
     * becomes an error in the Single.
     */
    private fun getCoverFromCache(edition: Edition, boundingBoxSize: IntSize): Single<Bitmap> {
        return Single.just(Unit)
            .observeOn(fsScheduler)
            .map {
                cache.coverForEdition(edition) ?: throw Exception("no cached bitmap")
            }
            .observeOn(cpuScheduler)
            .map {
                scaleCover(it, boundingBoxSize)
            }
    }

    /**
     * Fits the cover into the box while keeping its aspect ratio, and can enlarge as well as
     * shrink. For example, a 1000x1500 cover in a 400x300 box gives min(1000*300/1500, 400) = 200
     * wide and 1500*200/1000 = 300 high. When the size already matches, the original bitmap is
     * returned without a copy.
     */
    private fun scaleCover(cover: Bitmap, boundingBoxSize: IntSize): Bitmap {
        val newWidth = round(min(cover.width.toFloat() * boundingBoxSize.height / cover.height,
            boundingBoxSize.width.toFloat())).toInt()

        val newHeight = round(cover.height.toFloat() * newWidth / cover.width).toInt()

        if (newWidth == cover.width && newHeight == cover.height) {
            return cover
        }

        return Bitmap.createScaledBitmap(cover, newWidth, newHeight, true)
    }

    fun getCover(edition: Edition, url: URL, boundingBoxSize: IntSize, offline: Boolean): Single<Bitmap> {
        if (offline) { return getCoverFromCache(edition, boundingBoxSize) }
        else {
            // Any error in this chain, such as a failed download or a cache read that returns
            // null, resumes with getCoverFromCache. That call errors in turn if nothing is cached.
            return Single.just(Unit)
                .observeOn(fsScheduler)
                .flatMap {
                    val coverSize = cache.coverSizeForEdition(edition)

                    if (coverSize != null && coverSizeIsBigEnough(coverSize, boundingBoxSize)) {
                        val bytes = cache.coverForEdition(edition) ?: throw Exception("no cover in cache")
                        Single.just(scaleCover(bytes, boundingBoxSize))
                    }
                    // No cached cover that is big enough: download it.
                    else {
                        urlSingleFactory
                            .makeMemorySingle(UrlDownloadRequest(url))
                            .observeOn(fsScheduler)
                            .map {
                                val bitmap = BitmapFactory.decodeByteArray(it.bytes, 0, it.bytes.size)
                                // A missing cached size counts as width 0, so the first download
                                // is always saved. Later downloads are saved only when they are
                                // wider. This branch returns the decoded bitmap unscaled.
                                if ((coverSize?.width ?: 0) < bitmap.width)
                                    cache.saveCoverForEdition(edition, it.bytes)

                                bitmap
                            }
                    }
                }.onErrorResumeNext(getCoverFromCache(edition, boundingBoxSize))
        }

    }

    /**
     * Unlike getCover, any cached cover is used whatever its size. A download is saved only when
     * its bytes decode to a bitmap, but the raw bytes are returned either way.
     */
    fun getCoverBytes(edition: Edition, url: URL, offline: Boolean): Single<ByteArray> {
        if (offline) {
            return getCoverBytesFromCache(edition)
        } else {
            return Single.just(Unit)
                .observeOn(fsScheduler)
                .flatMap {
                    if (cache.coverSizeForEdition(edition) != null) {
                        val bytes = cache.coverBytesForEdition(edition) ?: throw Exception("no cover in cache")
                        Single.just(bytes)
                    } else {
                        urlSingleFactory
                            .makeMemorySingle(UrlDownloadRequest(url))
                            .observeOn(fsScheduler)
                            .map {
                                val bitmap = BitmapFactory.decodeByteArray(it.bytes, 0, it.bytes.size)
                                if (bitmap != null)
                                    cache.saveCoverForEdition(edition, it.bytes)
                                it.bytes
                            }
                    }
                }.onErrorResumeNext(getCoverBytesFromCache(edition))
        }
    }

    /**
     * The final observeOn delivers the bytes on cpuScheduler, matching where getCoverFromCache
     * emits.
     */
    private fun getCoverBytesFromCache(edition: Edition): Single<ByteArray> {
        return Single.just(Unit)
            .observeOn(fsScheduler)
            .map {
                cache.coverBytesForEdition(edition) ?: throw Exception("no cached bitmap")
            }
            .observeOn(cpuScheduler)
    }
}
