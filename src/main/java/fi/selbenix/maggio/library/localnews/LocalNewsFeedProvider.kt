/*
 * Fetches metadata from several feeds, merges it on the CPU pool and parses the result into a
 * NewsFeed delivered through a Single. update() subscribes to the data provider and, on success,
 * schedules mergeFeeds. mergeFeeds runs the merger, optionally transforms the result, then parses
 * it. On each path the shared SingleSubject completes once, with either a success or an error.
 */
package fi.selbenix.maggio.library.localnews

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.maggio.library.news.FeedTransformer
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedParser
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject
import java.util.concurrent.Executor

class LocalNewsFeedProvider(
    private val localFeedId: String?,
    private val feedsDataProvider: FeedsDataProvider,
    private val feedsMerger: LocalNewsFeedsMerger,
    private val feedTransformer: FeedTransformer?,
) {

    private val cpuPoolExecutor: Executor = ExecutorPool.cpuPoolExecutor

    /**
     * Only the parsing step sits inside the try. A null merge result becomes an error that names
     * localFeedId.
     */
    private fun mergeFeeds(feedsMetadata: List<FeedMetaData>, subject: SingleSubject<NewsFeed>) {
        val mergedMetadata = feedsMerger.merge(feedsMetadata)

        mergedMetadata?.let { metadata ->
            val transformedMetadata = feedTransformer?.transform(metadata, localFeedId) ?: metadata

            try {
                subject.onSuccess(NewsFeedParser.parseNewsFeed(transformedMetadata))
            } catch (e: Exception) {
                subject.onError(e)
            }
        } ?: run {
            subject.onError(Exception("Unable to merge data from feeds, local feed id: $localFeedId"))
        }
    }

    fun update(): Single<NewsFeed> {
        val feedSubject = SingleSubject.create<NewsFeed>()

        feedsDataProvider.feedsData().success { feedsMetadata ->
            Log.debug("LocalNews: Received data from ${feedsMetadata.size} feeds")

            // Merging runs on the CPU pool rather than on the thread that delivered the feed data.
            this.cpuPoolExecutor.execute { mergeFeeds(feedsMetadata, feedSubject) }
        }.error { error ->
            feedSubject.onError(error)
        }

        // The subject is returned before any data arrives. It keeps its terminal result, so late
        // subscribers still receive it.
        return feedSubject
    }
}
