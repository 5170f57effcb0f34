/*
 * Fetches edition covers through CoverProvider, which uses an on-disk cache on the filesystem
 * executor and a two-thread pool. Each request checks isOnline once and tells the provider whether
 * to stay on the cache. Results and errors are moved to the UI thread, and the returned Cancelable
 * disposes the subscription.
 */
package fi.selbenix.editions.internal

import android.content.Context
import android.graphics.Bitmap
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.IntSize
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverProvider
import fi.selbenix.editions.internal.util.DataStorage
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executors

/**
 * Covers from the network, kept in the on-disk cover cache; offline only the cache is used.
 * Results are delivered on the main thread.
 */
internal class EditionCoverProviderImpl(
    appdataNetworking: AppdataNetworking,
    context: Context,
    private val isOnline: () -> Boolean,
    keepInCachePolicy: KeepInCachePolicy,
) : EditionCoverProvider {
    /**
     * The cache directory may be null; when it exists, mkdirs creates any missing folders.
     */
    private val cache = EditionsCoverCache(
        DataStorage.editionsCoverCacheDir(context, StorageOption.INTERNAL)?.apply { mkdirs() },
        ExecutorPool.fsExecutor,
        keepInCachePolicy,
    )
    private val coverProvider = CoverProvider(cache, ExecutorPool.fsExecutor, cpuExecutor, appdataNetworking)

    fun purgeCache() = cache.purge()

    override fun coverBitmapForEdition(edition: Edition, size: IntSize, callback: (Bitmap?, Throwable?) -> Unit): Cancelable {
        val url = edition.coverUrl
        // Without a cover URL nothing can be fetched; the error still arrives through the UI
        // executor, keeping the callback asynchronous.
        if (url == null) {
            UiThreadExecutor.execute { callback(null, IllegalArgumentException("Edition ${edition.id} has no cover")) }
            return ErrorCancelable()
        }
        // The fourth argument is true when offline, so only the cache is used.
        val disposable = coverProvider.getCover(edition, url, size, !isOnline())
            .observeOn(Schedulers.from(UiThreadExecutor))
            .subscribe({ callback(it, null) }, { callback(null, it) })
        // Cancelling disposes the subscription, so the callback is not called afterwards.
        return object : Cancelable {
            override val isCanceled: Boolean get() = disposable.isDisposed
            override fun cancel() = disposable.dispose()
        }
    }

    private companion object {
        /**
         * One pool in the companion, shared by every instance of this class.
         */
        val cpuExecutor = Executors.newFixedThreadPool(2)
    }
}
