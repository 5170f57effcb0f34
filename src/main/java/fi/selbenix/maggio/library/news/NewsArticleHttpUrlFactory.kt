/*
 * Builds URL strings for articles and their asset folders. Every URL starts with the interception
 * prefix, an optional ":port" and a slash. The prefix is read from the provider on each call, so
 * later changes take effect.
 */
package fi.selbenix.maggio.library.news

import java.net.URI

class NewsArticleHttpUrlFactory(private val urlInterceptionPrefixProvider: () -> String) {

    /**
     * There is no backing field: each read calls the provider again.
     */
    private val urlInterceptionPrefix: String get() = urlInterceptionPrefixProvider()

    fun articleUrl(port: Int, publisherId: String, contentHash: String?): String {
        return buildString {
            append(prefix(port))

            append(NewsArticleHttpServer.encode(publisherId))

            append("/")

            // Hash
            if (contentHash != null) {
                append(NewsArticleHttpServer.encode(contentHash))
            } else {
                // "_" stands in for a missing hash, so the article path always has two segments,
                // e.g. "pub/_/".
                append("_")
            }
            append("/")
        }
    }

    fun appAssets(port: Int, appAssetsPrefix: String? = null) = buildString {
        append(prefix(port))
        append("global/")
        appAssetsPrefix?.let(::append)
        append("app-assets/")
    }

    fun articleAssets(port: Int, publisherId: String, contentHash: String?, appAssetsPrefix: String? = null) = buildString {
        // Article assets nest under the article URL, e.g. "p/pub/h/app-assets/".
        append(articleUrl(port, publisherId, contentHash))
        appAssetsPrefix?.let(::append)
        append("app-assets/")
    }

    fun appAsset(port: Int, path: String, appAssetsPrefix: String? = null) = appAssets(port, appAssetsPrefix) + path
    /**
     * The URI is appended through its string form.
     */
    fun appAsset(port: Int, path: URI, appAssetsPrefix: String? = null) = appAssets(port, appAssetsPrefix) + path

    private fun prefix(port: Int) =
        StringBuilder().apply {
            append(urlInterceptionPrefix)
            // A zero or negative port is left out. Prefix "p" with port 8080 gives "p:8080/", and
            // with port 0 gives "p/".
            if (port > 0)
                append(":$port")
            append("/")
        }.toString()

    fun articleUrl(port: Int, article: NewsArticle) = articleUrl(port, article.publisherId, article.contentHash)
}
