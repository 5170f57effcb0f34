package fi.selbenix.maggio.library.news

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.net.URL
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.takeWhile

/**
 * Downloads, filters (feed filter script), merges and parses one news feed and tells its
 * listeners (on the main thread) about every result: the new feed, the unchanged feed when the
 * server answers 304 to the ETag of the stored one, or null when the update failed. The filtered and
 * merged feed JSON and its ETag are kept in cacheFile (when given), so a feed is available before the
 * first update and whatever reads the feed's contentFilePath sees the feed that is shown.
 */
class NewsFeedProviderImpl internal constructor(
    override val url: String,
    private val identifier: String?,
    private val mergeConfig: NewsFeedMergeConfiguration?,
    val triggerRefreshOnStoreKeys: Set<String>,
    private val sendAuthorizationHeader: Boolean,
    private val cacheFile: File?,
    private val factory: NewsFeedProviderFactory,
) : NewsFeedProvider {

    interface NewsFeedUpdateListener {
        fun onNewsFeedUpdated(url: String, feed: NewsFeed?)
    }

    private val listeners = linkedSetOf<NewsFeedUpdateListener>()
    private val feedResultFlow = MutableSharedFlow<NewsFeed?>(extraBufferCapacity = 1)
    private var updateDisposable: Disposable? = null
    private var etag: String? = null

    override var feed: NewsFeed? = null
        private set

    /** Every update's result: the feed, or null when the update failed. */
    internal val feedResults: Flow<NewsFeed?> = feedResultFlow.asSharedFlow()

    /** The feeds of the coming updates; it ends at the first failed update. */
    override val feedUpdated: Flow<NewsFeed> = feedResults.takeWhile { it != null }.filterNotNull()

    fun addListener(listener: NewsFeedUpdateListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: NewsFeedUpdateListener) {
        listeners.remove(listener)
    }

    /** Reads the stored feed, if there is no feed yet. */
    override fun preload() {
        if (feed != null || cacheFile == null || !cacheFile.exists()) return
        try {
            val json = Helpers.loadStringFromDisk(cacheFile) ?: return
            feed = parse(json)
            etag = etagFile()?.takeIf { it.exists() }?.readText()
        } catch (e: Exception) {
            Log.warn("Stored feed $url can't be read: ${e.message}")
        }
    }

    /**
     * Shows the stored feed if there is no feed yet; downloads only when there still is none and
     * the view is visible.
     */
    fun updateOnlyIfNoContent(viewIsVisibleToTheUser: Boolean) {
        preload()
        if (feed == null && viewIsVisibleToTheUser) update()
    }

    /** Starts a download unless one is running; force also skips the ETag. */
    override fun update(force: Boolean) {
        if (updateDisposable != null) return
        preload()
        val currentEtag = etag.takeIf { !force && feed != null }
        updateDisposable = Single.fromCallable { requestHeaders(currentEtag) }
            .subscribeOn(Schedulers.io())
            .flatMap { headers -> factory.urlSingleFactory.makeMemorySingle(UrlDownloadRequest(url = URL(url), headers = headers)) }
            .observeOn(Schedulers.computation())
            .map { response ->
                if (response.statusCode == 304 && feed != null) {
                    feed!!
                } else if (response.statusCode >= 300) {
                    throw Exception("HTTP ${response.statusCode}")
                } else {
                    val json = transform(String(response.bytes, Charsets.UTF_8))
                    val newFeed = parse(json)
                    store(json, response.responseHeader("ETag"))
                    newFeed
                }
            }
            .observeOn(UiScheduler.scheduler)
            .subscribe({ newFeed ->
                updateDisposable = null
                feed = newFeed
                listeners.toList().forEach { it.onNewsFeedUpdated(url, newFeed) }
                feedResultFlow.tryEmit(newFeed)
            }, { error ->
                updateDisposable = null
                Log.warn("Feed $url update failed: ${error.message}")
                listeners.toList().forEach { it.onNewsFeedUpdated(url, null) }
                feedResultFlow.tryEmit(null)
            })
    }

    private fun requestHeaders(etag: String?): Map<String, String> {
        val headers = mutableMapOf<String, String>()
        etag?.let { headers["If-None-Match"] = it }
        if (sendAuthorizationHeader) {
            factory.authorizationToken()?.let { headers["Authorization"] = "Bearer $it" }
        }
        return headers
    }

    /** Filter script, then merge. */
    private fun transform(json: String): String {
        val transformed = factory.feedTransformer?.transform(json, identifier ?: url) ?: json
        return mergeConfig?.let { factory.mergeCallerFactory.merge(it, transformed).blockingGet() } ?: transformed
    }

    /** Parses a transformed feed; the articles learn which feed they came from. */
    private fun parse(json: String): NewsFeed {
        val parsed = NewsFeedParser.parseNewsFeed(json)
        parsed.items?.forEach { item -> (item as? NewsArticle)?.let { if (it.sourceFeedUrl == null) it.sourceFeedUrl = url } }
        return parsed.copy(url = url, contentFilePath = cacheFile?.absolutePath)
    }

    private fun store(json: String, newEtag: String?) {
        etag = newEtag
        val file = cacheFile ?: return
        try {
            file.parentFile?.mkdirs()
            file.writeText(json)
            val etagFile = etagFile()!!
            if (newEtag != null) etagFile.writeText(newEtag) else etagFile.delete()
        } catch (e: Exception) {
            Log.warn("Feed $url can't be stored: ${e.message}")
        }
    }

    private fun etagFile(): File? = cacheFile?.let { File(it.path + ".etag") }
}
