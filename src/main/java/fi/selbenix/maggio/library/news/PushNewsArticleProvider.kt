package fi.selbenix.maggio.library.news

import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration

/**
 * Finds an article (e.g. of a push notification or link) by its publisher id among the feeds of
 * the given tabs (the loaded feeds, else the stored ones), with the configuration of the feed it
 * was found in. The callback runs on the main thread, with nulls when it is not found.
 */
class PushNewsArticleProvider(private val tabs: List<TabConfiguration>) {
    fun findArticleForPublisherItemId(publisherId: String, callback: (NewsArticle?, NewsFeedClientConfiguration?) -> Unit) {
        val factory = Provider.async?.newsFeedProviderFactory
        var found: Pair<NewsArticle, NewsFeedClientConfiguration>? = null
        for (tab in tabs) {
            val config = tab.newsFeedConfig ?: continue
            val provider = factory?.getNewsFeedProvider(config) ?: continue
            provider.preload()
            val article = provider.feed?.articles.orEmpty().flatMap { listOf(it) + it.children.orEmpty() }
                .firstOrNull { it.publisherId == publisherId }
            if (article != null) {
                found = article to config
                break
            }
        }
        UiScheduler.scheduler.scheduleDirect { callback(found?.first, found?.second) }
    }
}
