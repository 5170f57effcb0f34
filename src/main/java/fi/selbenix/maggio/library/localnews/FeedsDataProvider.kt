package fi.selbenix.maggio.library.localnews

import fi.selbenix.common.Scopes
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.news.NewsFeedProvider
import io.reactivex.Single
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** The feed JSON of one source feed of the local news. */
data class FeedMetaData(val url: String, val json: String)

/**
 * Gets the JSON of each source feed, loading a feed that has not been loaded yet. Feeds that can't
 * be had are left out.
 */
class FeedsDataProvider(private val providers: List<NewsFeedProvider>) {
    fun feedsData(): Single<List<FeedMetaData>> = Single.create { emitter ->
        Scopes.main.launch {
            val data = providers.mapNotNull { provider ->
                val feed = provider.feed ?: run {
                    provider.update(false)
                    withTimeoutOrNull(TIMEOUT_MS) { provider.feedUpdated.first() }
                }
                val json = feed?.contentFilePath?.let { path -> runCatching { File(path).readText() }.getOrNull() }
                if (json == null) Log.warn("LocalNews: no data for feed ${provider.url}")
                json?.let { FeedMetaData(provider.url, it) }
            }
            emitter.onSuccess(data)
        }
    }

    private companion object {
        const val TIMEOUT_MS = 30_000L
    }
}
