package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import java.net.URL

/**
 * Where single articles are downloaded from ("news.articles_base_url") and how they are shown.
 */
data class RemoteArticlesConfig(
    val remoteArticlesDownloadBaseUrl: URL,
    val singleArticleDisplayConfiguration: NewsArticlesDisplayConfiguration?,
)
