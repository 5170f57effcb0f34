package fi.selbenix.maggio.library.news.cache

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsNetworking
import java.net.URL
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Makes the articles of one section readable offline: articles already in the cache are marked
 * for the section, the others are downloaded with their assets. Articles no longer in the section
 * lose its offline mark. Emits the running counts after every article.
 */
internal class SectionOfflineArticlesPrecacher(
    context: Context,
    private val ids: List<NewsArticleIdentification>,
    private val newsCache: NewsCache,
    private val newsNetworking: NewsNetworking,
    private val url: URL,
) {
    data class Progress(val total: Int, val completed: Int, val failed: Int)

    private val assetSaver = SingleArticleAssetsSaver(context, newsCache, newsNetworking)

    fun run(): Flow<Progress> = flow {
        var progress = Progress(total = ids.size, completed = 0, failed = 0)
        emit(progress)
        for (id in ids) {
            val succeeded = try {
                if (newsCache.containsArticle(id)) {
                    newsCache.markArticleForOffline(id, url)
                } else {
                    val data = newsNetworking.articleFeedArticle(id).valueOrThrow() ?: throw Exception("No article $id")
                    newsCache.keepArticleForOffline(id, url, data.data)
                    assetSaver.cache(data.article, id)
                }
                true
            } catch (e: Exception) {
                Log.warn(e)
                false
            }
            progress = if (succeeded) progress.copy(completed = progress.completed + 1) else progress.copy(failed = progress.failed + 1)
            emit(progress)
        }
        newsCache.unmarkOffline(url, ids)
    }
}
