package fi.selbenix.maggio.library.news

/**
 * A full article and the bytes it was parsed from (kept as they came, for the offline cache).
 */
data class NewsNetworkingArticleData(val article: NewsArticleFeedArticle, val data: ByteArray) {
    override fun equals(other: Any?): Boolean =
        other is NewsNetworkingArticleData && article == other.article && data.contentEquals(other.data)

    override fun hashCode(): Int = 31 * article.hashCode() + data.contentHashCode()
}
