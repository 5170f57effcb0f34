package fi.selbenix.maggio.library.paywall

/**
 * Result of NewsPaywall.accessStateForArticle. HasAccess is the only state that carries data.
 */
sealed class NewsArticleAccessState {
    /**
     * NewsPaywall never returns this state itself. It maps to "unknown" in the HTML context.
     */
    object Unknown : NewsArticleAccessState()

    /**
     * User doesn't have access with current payments etc.
     */
    object NoAccess : NewsArticleAccessState()

    object NeedsPremiumAccess : NewsArticleAccessState()

    object NeedsPremiumAccessWithPaywallOverlay : NewsArticleAccessState()

    /**
     *  User needs entitlements for metered paywall
     */
    object MeteredPaywallNeedsEntitlements : NewsArticleAccessState()

    /**
     * User doesn't have premium access but if used has access.
     */
    object CanBeAccessedViaMeteredPaywall : NewsArticleAccessState()

    /**
     * User doesn't have premium access but if needed will not have access.
     */
    object MeteredPaywallFull : NewsArticleAccessState()

    /**
     * The source records which rule granted access: free article, meter or entitlements.
     */
    data class HasAccess(val source: NewsArticleAccessSource) : NewsArticleAccessState()
}
