/*
 * Groups what one feed carries: analytics values keyed by string, display configuration, an
 * optional merge configuration and a set of store keys.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration

data class FeedConfig(
    val analyticsData: Map<String, Any>,
    val colorsConfig: NewsArticlesDisplayConfiguration,
    val mergeConfig: NewsFeedMergeConfiguration?,
    val triggerRefreshOnStoreKeys: Set<String>
)
