/*
 * Pairs a publisher id with an optional content hash, buildable from an article.
 */
package fi.selbenix.maggio.library.news

data class NewsArticleIdentification(val publisherId: String, val contentHash: String? = null) {
    constructor(newsArticle: NewsArticle) : this(newsArticle.publisherId, newsArticle.contentHash)
}
