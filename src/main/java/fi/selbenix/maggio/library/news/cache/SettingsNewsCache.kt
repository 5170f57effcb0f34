/*
 * Runs the offline news download and the cache delete for the settings page, and exposes their
 * progress through two state flows. status moves from Inactive to IsCaching, through IsCancelling
 * if cancelled, and back to Inactive, or from Inactive to IsDeleting and back. cacheSize is read
 * again from NewsCache after each progress step and whenever a job ends. startCaching and
 * deleteCache start only from Inactive, so at most one job runs at a time. Work runs in the given
 * scope, and each job's finally block sets the status back to Inactive whether the job succeeds or
 * fails.
 */
package fi.selbenix.maggio.library.news.cache

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The settings page's "download news for offline" control: starts and cancels the manual
 * precaching, deletes the cache, and reports the state and the cache size.
 */
class SettingsNewsCache internal constructor(
    private val scope: CoroutineScope,
    private val analyticsHandler: EventWriter,
    private val newsCache: NewsCache,
    private val manualPrecacher: ManualNewsOfflinePrecacher,
) {
    /**
     * IsCaching and IsCancelling carry the finished share of articles, from 0.0 to 1.0.
     */
    sealed class CachingStatus {
        data object Inactive : CachingStatus()
        data class IsCaching(val progress: Double) : CachingStatus()
        data class IsCancelling(val progress: Double) : CachingStatus()
        data object IsDeleting : CachingStatus()
    }

    private val mutableStatus = MutableStateFlow<CachingStatus>(CachingStatus.Inactive)
    val status: StateFlow<CachingStatus> = mutableStatus.asStateFlow()

    private val mutableCacheSize = MutableStateFlow(newsCache.fileSize ?: 0L)
    /** The size of the cache file in bytes. */
    val cacheSize: StateFlow<Long> = mutableCacheSize.asStateFlow()

    /**
     * The running download, kept so cancelCaching can stop it and cleared when it ends; delete
     * jobs are not stored.
     */
    private var job: Job? = null

    /** Starts downloading every section for offline reading; does nothing while busy. */
    fun startCaching() {
        if (mutableStatus.value != CachingStatus.Inactive) return
        analyticsHandler.write(Event.create("News cache: Download started"))
        mutableStatus.value = CachingStatus.IsCaching(0.0)
        job = scope.launch {
            try {
                manualPrecacher.cache().collect { progress ->
                    val done = progress.completed + progress.failed
                    // Failed articles count as done, so a total of 10 with 6 completed and 2
                    // failed gives 0.8; an empty run stays at 0.0.
                    val fraction = if (progress.total > 0) done.toDouble() / progress.total else 0.0
                    // After a cancel the status is IsCancelling, and this check keeps a late
                    // progress value from turning it back into IsCaching.
                    if (mutableStatus.value is CachingStatus.IsCaching) {
                        mutableStatus.value = CachingStatus.IsCaching(fraction)
                    }
                    mutableCacheSize.value = newsCache.fileSize ?: 0L
                }
                // Reached only when the flow ends normally; a cancel or an error skips it.
                analyticsHandler.write(Event.create("News cache: Download finished"))
            } catch (e: Exception) {
                Log.warn(e)
            } finally {
                mutableCacheSize.value = newsCache.fileSize ?: 0L
                mutableStatus.value = CachingStatus.Inactive
                job = null
            }
        }
    }

    /** Stops a running download; what was already cached stays. */
    fun cancelCaching() {
        val current = mutableStatus.value as? CachingStatus.IsCaching ?: return
        analyticsHandler.write(Event.create("News cache: Download cancelled"))
        mutableStatus.value = CachingStatus.IsCancelling(current.progress)
        // The job's finally block, not this method, sets Inactive once the coroutine stops.
        job?.cancel()
    }

    /** Deletes every cached article and asset. */
    fun deleteCache() {
        if (mutableStatus.value != CachingStatus.Inactive) return
        analyticsHandler.write(Event.create("News cache: Deleted"))
        mutableStatus.value = CachingStatus.IsDeleting
        scope.launch {
            try {
                newsCache.deleteAll()
                // Compacts the file after the delete so that the size read in finally can drop.
                newsCache.vacuum()
            } catch (e: Exception) {
                Log.warn(e)
            } finally {
                mutableCacheSize.value = newsCache.fileSize ?: 0L
                mutableStatus.value = CachingStatus.Inactive
            }
        }
    }
}
