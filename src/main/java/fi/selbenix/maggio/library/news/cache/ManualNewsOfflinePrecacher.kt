/*
 * Downloads the articles of every news section for offline reading and reports combined progress.
 * cache() starts one async task per section URL inside a channelFlow. Each section flow asks its
 * feed provider to update, waits for the first feedUpdated value, and then runs
 * SectionOfflineArticlesPrecacher over that feed's articles. Each section progress update replaces
 * that section's entry in a shared ProgressTracker, and the summed totals are emitted after every
 * update. The outer flow ends once all section tasks have finished.
 */
package fi.selbenix.maggio.library.news.cache

import android.content.Context
import fi.selbenix.common.Scopes
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.maggio.library.news.NewsNetworking
import java.net.URL
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

internal class ManualNewsOfflinePrecacher(
    private val context: Context,
    private val newsCache: NewsCache,
    private val newsNetworking: NewsNetworking,
    private val feedProviderLookup: (sectionUrl: URL) -> NewsFeedProvider?,
    private val newsFeedUrlsProvider: () -> Collection<URL>,
) {
    /**
     * Holds the latest counts for one section; sectionFailed is true only when the provider's
     * feedUpdated flow completes without a value.
     */
    internal data class SectionCacheProgress(
        val total: Int,
        val completed: Int,
        val failed: Int,
        val sectionFailed: Boolean,
        val url: URL)

    data class CacheProgress(
        val total: Int,
        val completed: Int,
        val failed: Int,
        val failedSections: Int,
        val updatedSections: Set<URL>) {
        companion object {
            val zero: CacheProgress = CacheProgress(0, 0, 0, 0, emptySet())
        }
    }

    /**
     * Keeps only the latest progress per section URL, so repeated updates for a section overwrite
     * its entry rather than add to it. Both methods are synchronized because the section tasks run
     * concurrently.
     */
    class ProgressTracker {
        private val sections = mutableMapOf<URL, SectionCacheProgress>()

        @Synchronized
        fun handleSectionCacheProgress(sectionCacheProgress: SectionCacheProgress) {
            sections[sectionCacheProgress.url] = sectionCacheProgress
        }

        /**
         * Example: section A (total 10, completed 4, failed 1) and section B (total 0,
         * sectionFailed) sum to total 10, completed 4, failed 1, failedSections 1, updatedSections
         * {A, B}. Failed sections are included in updatedSections too.
         */
        @Synchronized
        fun progress(): CacheProgress =
            sections.values.fold(CacheProgress.zero) { progress, sectionProgress ->
                progress.copy(
                    total = progress.total + sectionProgress.total,
                    completed = progress.completed + sectionProgress.completed,
                    failed = progress.failed + sectionProgress.failed,
                    failedSections = progress.failedSections + (if (sectionProgress.sectionFailed) 1 else 0),
                    updatedSections = progress.updatedSections + sectionProgress.url)
            }
    }

    suspend fun cache(): Flow<CacheProgress> = channelFlow {
        val progressTracker = ProgressTracker()
        val tasks = newsFeedUrlsProvider().map { url ->
            async {
                // Merge each section's progress into the overall progress
                cache(url).collect { sectionProgress ->
                    progressTracker.handleSectionCacheProgress(sectionProgress)
                    send(progressTracker.progress())
                }
            }
        }
        tasks.awaitAll()
    }

    private suspend fun cache(url: URL): Flow<SectionCacheProgress> =
        channelFlow flow@{
            // A URL with no provider gives an empty flow, so that section never enters the tracker
            // and adds nothing to the totals.
            val provider = feedProviderLookup(url) ?: return@flow
            // The update is started on the main scope without waiting for it; firstOrNull below
            // suspends until the provider emits a feed.
            Scopes.main.launch {
                provider.update()
            }
            // This zero entry registers the section in the tracker before its feed arrives.
            send(SectionCacheProgress(total = 0, completed = 0, failed = 0, sectionFailed = false, url = url))
            val feedUpdated = provider.feedUpdated.firstOrNull()
            if (feedUpdated != null) {
                SectionOfflineArticlesPrecacher(
                    context,
                    feedUpdated.articles.orEmpty().map { articleIdentification ->
                        NewsArticleIdentification(
                            publisherId = articleIdentification.publisherId,
                            contentHash = articleIdentification.contentHash)
                    },
                    newsCache,
                    newsNetworking,
                    url)
                    .run()
                    .collect { articleProgress ->
                        send(
                            SectionCacheProgress(
                                total = articleProgress.total,
                                completed = articleProgress.completed,
                                failed = articleProgress.failed,
                                sectionFailed = false,
                                url = url))
                    }
            } else {
                // The feed flow ended with no value, so the section is counted once in
                // failedSections with no article counts.
                send(
                    SectionCacheProgress(
                        total = 0,
                        completed = 0,
                        failed = 0,
                        sectionFailed = true,
                        url = url))
            }
        }
}
