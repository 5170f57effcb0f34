/*
 * Looks up a full feed article by publisher id and an optional content hash.
 */
package fi.selbenix.maggio.library.news

public interface NewsArticleHttpServerFullArticleProvider {

    public fun getFullArticle(publisherId: String, contentHash: String?): NewsArticleFeedArticle?
}
