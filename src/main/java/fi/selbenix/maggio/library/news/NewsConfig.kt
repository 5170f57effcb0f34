/*
 * Holds the news settings, several given as JavaScript source strings, and builds per-feed client
 * configurations from them.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration

data class NewsConfig(
    val articleViewTopBarScrollBehavior: ArticleViewTopBarScrollBehavior,
    val asjs: String?,
    val remoteArticlesConfig: RemoteArticlesConfig?,
    val universalLinkParserJs: String?,
    val feedFilterFunctionJs: String?,
    val feedConfig: FeedConfig,
    val sectionBaseUrl: String?,
) {
    /**
     * Every configuration built here shares the feed-wide merge, color and refresh-trigger
     * settings; only the url differs.
     */
    fun newsFeedClientConfiguration(url: String): NewsFeedClientConfiguration {
        return NewsFeedClientConfiguration(
            url = url,
            mergeConfig = feedConfig.mergeConfig,
            supportedColors = feedConfig.colorsConfig,
            triggerRefreshOnStoreKeys = feedConfig.triggerRefreshOnStoreKeys,
        )
    }
}
