/*
 * Callback through which NewsPaywall reports that one article's access state may have changed.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.maggio.library.news.NewsArticleIdentification

interface NewsPaywallArticleAccessStateListener {
    fun newsPaywallDidChangeAccessState(
        newsPaywall: NewsPaywall,
        article: NewsArticleIdentification
    )
}
