package fi.selbenix.maggio.library.news

import android.content.SharedPreferences
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.common.rx.valueOrThrow
import java.net.URL
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onStart

/**
 * The article ids of the configured news feeds, emitted per feed URL whenever a feed's content
 * changes. The hash of the feed handled last is kept in the preferences, so a feed that comes back
 * unchanged (also after a restart) is not emitted again unless includeUnchanged is set.
 */
class NewsFeedsUpdatesObserver(private val userProfile: UserProfile, private val sharedPreferences: SharedPreferences) {
    fun articleIdsFlow(includeUnchanged: Boolean): Flow<Map<URL, Collection<NewsArticleIdentification>>> {
        return flow {
            // Waits until the app's services are published.
            val factory = Provider.asyncSingle { newsFeedProviderFactory }.valueOrThrow() ?: return@flow
            val providers = userProfile.tabConfigurations
                ?.mapNotNull { factory.getNewsFeedProvider(it.newsFeedConfig) }
                ?.distinct()
                .orEmpty()
            providers.map { provider ->
                provider.feedResults.filterNotNull().onStart { provider.feed?.let { emit(it) } }
            }.merge().collect { feed ->
                val key = "news_feed_hash_${feed.url}"
                if (includeUnchanged || sharedPreferences.getString(key, null) != feed.hash) {
                    sharedPreferences.edit().putString(key, feed.hash).apply()
                    emit(mapOf(URL(feed.url) to feed.articles.orEmpty().map { NewsArticleIdentification(it) }))
                }
            }
        }
    }
}
