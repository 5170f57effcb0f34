package fi.selbenix.maggio.library.news

import android.content.SharedPreferences
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile

/**
 * Updates the feeds of every configured news tab; completion runs (on the main thread) once each
 * of them has reported its result, or at once when there is nothing to update.
 */
class NewsFeedsUpdater(private val userProfile: UserProfile, private val sharedPreferences: SharedPreferences) {
    fun updateNewsFeeds(completion: () -> Unit) {
        val factory = Provider.async?.newsFeedProviderFactory
        val providers = userProfile.tabConfigurations
            ?.mapNotNull { factory?.getNewsFeedProvider(it.newsFeedConfig) }
            ?.distinct()
            .orEmpty()
        if (providers.isEmpty()) {
            completion()
            return
        }
        var remaining = providers.size
        providers.forEach { provider ->
            provider.addListener(object : NewsFeedProviderImpl.NewsFeedUpdateListener {
                override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
                    provider.removeListener(this)
                    remaining -= 1
                    if (remaining == 0) completion()
                }
            })
            provider.update()
        }
    }
}
