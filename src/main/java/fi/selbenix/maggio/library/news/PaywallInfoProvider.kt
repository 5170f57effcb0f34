package fi.selbenix.maggio.library.news

/** Asks the paywall to let the user read an article with the meter (used by the meter overlay). */
interface PaywallInfoProvider {
    fun requestMeteredAccessToArticle(article: NewsArticle)
}
