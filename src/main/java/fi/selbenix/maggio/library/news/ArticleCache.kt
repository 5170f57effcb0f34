/*
 * Holds fetched articles in memory, keyed by publisher id and content hash, each tagged with the
 * time it was cached. Entries can be pruned by count or by age.
 */
package fi.selbenix.maggio.library.news

internal class ArticleCache {
    data class CacheKey(
        val publisherId: String,
        val contentHash: String,
    )

    data class CachedArticle(
        val cacheTime: Long,
        val article: NewsNetworkingArticleData,
    )

    @Suppress("RemoveExplicitTypeArguments")
    private var articles: MutableMap<CacheKey, CachedArticle> = mutableMapOf()

    fun article(key: CacheKey): CachedArticle? {
        return articles[key]
    }

    fun limitSize(maxSize: Int) {
        if (articles.count() <= maxSize) {
            return
        }

        // Sorts entries oldest first and drops maxSize / 2 of them. With 10 entries and maxSize 8,
        // the 4 oldest are removed and 6 remain.
        val itemsToKeep = articles.keys
            .sortedBy { articles[it]!!.cacheTime }
            .drop(maxSize / 2)

        articles = itemsToKeep.associateWith { articles[it]!! }.toMutableMap()
    }

    fun removeArticlesCreatedBeforeCutoff(minimumArticleTime: Long) {
        @Suppress("RemoveExplicitTypeArguments")
        articles = articles.filterValues { value ->
            value.cacheTime >= minimumArticleTime
        }.toMutableMap()
    }

    fun removeArticlesOlderThan(maxAge: Long, now: Long) {
        // With now 1000 and maxAge 300 the cutoff is 700, and an entry cached at exactly 700 is
        // kept.
        val minimumArticleTime = now - maxAge
        removeArticlesCreatedBeforeCutoff(minimumArticleTime)
    }

    fun store(key: CacheKey, article: CachedArticle) {
        articles[key] = article
    }
}
