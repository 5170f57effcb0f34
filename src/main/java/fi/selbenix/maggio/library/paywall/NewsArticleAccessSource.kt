package fi.selbenix.maggio.library.paywall

/** Which rule gave access to an article. */
sealed class NewsArticleAccessSource {
    /** The article is not gated. */
    object Free : NewsArticleAccessSource()

    /** A free article of the meter was used for it in this period. */
    object Meter : NewsArticleAccessSource()

    /** The user's entitlements include one the article asks for. */
    object Entitlements : NewsArticleAccessSource()

    /** The user may read everything. */
    object AccessToEverything : NewsArticleAccessSource()
}
