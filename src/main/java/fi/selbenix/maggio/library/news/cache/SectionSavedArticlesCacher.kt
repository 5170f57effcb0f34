/*
 * Watches feed updates, keeps only the feeds in newsFeedUrls, and for each feed stores for offline
 * use the articles that the saved-articles source lists and the cache lacks, along with their
 * assets. start launches a collecting coroutine in Scopes.main, and stop cancels it. For each
 * article, fetching, storing and asset caching run in that order. A failure other than
 * cancellation is logged and affects only that article.
 */
package fi.selbenix.maggio.library.news.cache

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsFeedsUpdatesObserver
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.maggio.library.news.NewsNetworkingArticleData
import java.net.URL
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.map

/**
 * Downloads and caches the saved articles of the observed news feeds, together with their assets,
 * so that they can be shown offline.
 */
class SectionSavedArticlesCacher(
    context: Context,
    private val newsCache: NewsCache,
    val newsFeedUrls: Collection<URL>,
    private val newsNetworking: NewsNetworking,
    private val newsFeedsUpdatesObserver: NewsFeedsUpdatesObserver,
    private val savedArticlesSource: () -> Collection<String>
) {
    /**
     * Set by start and cleared by stop; null whenever no collection is running.
     */
    private var job: Job? = null

    /**
     * Handles the details of caching the article assets.
     */
    private val assetSaver = SingleArticleAssetsSaver(context, newsCache, newsNetworking)

    // Only the article ids of the feeds handled by this cacher are passed on.
    private val articleIdsFlow = newsFeedsUpdatesObserver
        .articleIdsFlow(false)
        .map { articleIdsByFeed ->
            articleIdsByFeed.filterKeys { it in newsFeedUrls }
        }

    suspend fun cacheSavedArticles(
        feedArticleIds: Collection<NewsArticleIdentification>,
        sectionUrl: URL
    ) {
        // Read once per call, so saves made while the loop runs are not seen until the next feed
        // update.
        val savedArticles = savedArticlesSource()

        for (articleId in feedArticleIds) {
            // Matching uses publisherId: if the source returns only "a", every id whose
            // publisherId is not "a" is skipped.
            if (!savedArticles.contains(articleId.publisherId)) {
                continue
            }

            // Cached articles are skipped, so repeated feed updates do not download them again.
            if (newsCache.containsArticle(articleId)) {
                continue
            }

            val newsNetworkingArticleData: NewsNetworkingArticleData? = try {
                newsNetworking.articleFeedArticle(articleId).valueOrThrow()
            } catch (exception: Throwable) {
                // Cancellation is rethrown so that stop can end the loop; other errors become null
                // and skip the article.
                if (exception is CancellationException) throw exception
                Log.warn(exception)
                null
            }

            if (newsNetworkingArticleData == null) {
                continue
            }

            try {
                newsCache.keepArticleForOffline(
                    id = articleId,
                    sectionUrl = sectionUrl,
                    article = newsNetworkingArticleData.data
                )
            } catch (exception: Throwable) {
                if (exception is CancellationException) throw exception
                Log.warn(exception)
                // If storing fails, the assets are not cached for that article.
                continue
            }

            try {
                assetSaver.cache(newsNetworkingArticleData.article, articleId)
            } catch (exception: Throwable) {
                if (exception is CancellationException) throw exception
                // An asset failure leaves the stored article in place.
                Log.warn(exception)
            }
        }
    }

    fun start() {
        job = Scopes.main.launchWithOuterScope {
            // Feeds are handled one after another, and collect waits for each emission to finish
            // before taking the next.
            articleIdsFlow.collect { articleIdsByFeed ->
                articleIdsByFeed.forEach { (feedUrl, articleIds) ->
                    cacheSavedArticles(articleIds, feedUrl)
                }
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }
}
