/*
 * Turns a news article's paywall access state into a ViewModel that says which paywall UI, if any,
 * to show. viewModel asks the NewsPaywall for the article's access state asynchronously and maps
 * each emitted state through viewModelFromAccessState. The mapping reads the paywall's meter
 * configuration, button and meter texts and remaining-article count. Before choosing an overlay
 * state, it asks the AssetPackHtmlProvider whether the overlay HTML file exists. Every mapped
 * result carries the paywall's current remaining free-article count.
 */
package fi.selbenix.maggio.library.news.paywall

import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.paywall.NewsArticleAccessSource
import fi.selbenix.maggio.library.paywall.NewsArticleAccessState
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext
import io.reactivex.Single

class ViewModelProvider(
    private val paywall: NewsPaywall?,
    private val paywallHtmlProvider: AssetPackHtmlProvider,
    private val localeContext: LocaleContext,
) {
    fun viewModel(article: NewsArticle): Single<ViewModel> =
        if (paywall == null) {
            // With no paywall configured, the article is never gated, so a NONE model is emitted
            // at once without querying any access state.
            Single.just(ViewModel(ViewModel.State.NONE, freeStoriesLeft = 0))
        } else {
            // The conversion runs inside map, so an exception thrown while mapping fails the
            // returned Single instead of escaping to the caller.
            paywall.accessStateForArticle(article).map { articleAccessState ->
                viewModelFromAccessState(articleAccessState, paywall)
            }
        }

    private fun viewModelFromAccessState(articleAccessState: NewsArticleAccessState, paywall: NewsPaywall): ViewModel {
        // The paywall's own button title wins, and the localized resource string is used only when
        // it is null; it is computed for every state, though only the meter strip branches use it.
        val getAccessText = paywall.getAccessText ?: localeContext.getString(R.string.ui_paymeter_get_access_button_title)
        // When true, meterStripText is null in every branch that sets it, while the get-access
        // button text is still passed along.
        val hideMeterStrip = paywall.meter.meterConfig.hideMeterStrip
        // The article is still readable through the meter, so the meter overlay is shown, with
        // strip text unless hidden.
        if (articleAccessState is NewsArticleAccessState.CanBeAccessedViaMeteredPaywall) {
            return ViewModel(
                ViewModel.State.METER_OVERLAY,
                meterStripText = if (hideMeterStrip) null else paywall.remainingFreeArticlesStateText,
                meterStripGetAccessText = getAccessText,
                meterOverlayFile = AssetPackHtmlFile.MeteredArticleOverlay,
                freeStoriesLeft = paywall.numberOfRemainingFreeArticles,
            )
        } else if (articleAccessState is NewsArticleAccessState.MeteredPaywallNeedsEntitlements ||
            articleAccessState is NewsArticleAccessState.MeteredPaywallFull
        ) {
            // The full paywall needs both the config flag and an exhausted meter; for example,
            // with the flag on, MeteredPaywallNeedsEntitlements still gives false and takes the
            // overlay route.
            val showFullPaywall = paywall.meter.meterConfig.showFullPaywallWhenAllArticlesUsed &&
                articleAccessState is NewsArticleAccessState.MeteredPaywallFull
            if (showFullPaywall) {
                return ViewModel(
                    ViewModel.State.PAYWALL,
                    paywallFile = AssetPackHtmlFile.PaywallScreen,
                    freeStoriesLeft = paywall.numberOfRemainingFreeArticles,
                )
            } else {
                // A missing overlay asset falls back to the full PAYWALL state, and paywallFile is
                // then set to PaywallScreen so that state has a file to render; otherwise
                // paywallFile stays null.
                val overlayState = if (paywallHtmlProvider.file(AssetPackHtmlFile.PaywallOverlay) == null) {
                    ViewModel.State.PAYWALL
                } else {
                    ViewModel.State.PAYWALL_OVERLAY
                }
                return ViewModel(
                    overlayState,
                    meterStripText = if (hideMeterStrip) null else paywall.remainingFreeArticlesStateText,
                    meterStripGetAccessText = getAccessText,
                    meterOverlayFile = AssetPackHtmlFile.PaywallScreen,
                    paywallFile = if (overlayState == ViewModel.State.PAYWALL) AssetPackHtmlFile.PaywallScreen else null,
                    paywallOverlayFile = AssetPackHtmlFile.PaywallOverlay,
                    freeStoriesLeft = paywall.numberOfRemainingFreeArticles,
                )
            }
        } else if (articleAccessState is NewsArticleAccessState.HasAccess) {
            val isAccessToEverything = articleAccessState.source is NewsArticleAccessSource.AccessToEverything
            val isEntitlementsSource = articleAccessState.source is NewsArticleAccessSource.Entitlements
            val isFreeSource = articleAccessState.source is NewsArticleAccessSource.Free
            // Access through everything, entitlements or free content needs no paywall UI; a
            // HasAccess state with any other source shows the meter strip instead.
            if (isAccessToEverything || isEntitlementsSource || isFreeSource) {
                return ViewModel(ViewModel.State.NONE, freeStoriesLeft = paywall.numberOfRemainingFreeArticles)
            } else {
                return ViewModel(
                    ViewModel.State.METER_STRIP,
                    meterStripText = if (hideMeterStrip) null else paywall.remainingFreeArticlesStateText,
                    meterStripGetAccessText = getAccessText,
                    freeStoriesLeft = paywall.numberOfRemainingFreeArticles,
                )
            }
        } else if (articleAccessState is NewsArticleAccessState.Unknown) {
            // When access cannot be determined yet, nothing is shown rather than blocking the
            // article.
            return ViewModel(ViewModel.State.NONE, freeStoriesLeft = paywall.numberOfRemainingFreeArticles)
        } else if (articleAccessState is NewsArticleAccessState.NoAccess) {
            // Unlike the metered branch, a missing overlay asset here yields NONE rather than the
            // full paywall screen.
            val overlayState = if (paywallHtmlProvider.file(AssetPackHtmlFile.PaywallOverlay) == null) {
                ViewModel.State.NONE
            } else {
                ViewModel.State.PAYWALL_OVERLAY
            }
            return ViewModel(
                overlayState,
                paywallOverlayFile = AssetPackHtmlFile.PaywallOverlay,
                freeStoriesLeft = paywall.numberOfRemainingFreeArticles,
            )
        } else if (articleAccessState is NewsArticleAccessState.NeedsPremiumAccess) {
            // Premium content is blocked with the full paywall screen, and no meter texts are
            // included.
            return ViewModel(
                ViewModel.State.PAYWALL,
                paywallFile = AssetPackHtmlFile.PaywallScreen,
                freeStoriesLeft = paywall.numberOfRemainingFreeArticles,
            )
        } else if (articleAccessState is NewsArticleAccessState.NeedsPremiumAccessWithPaywallOverlay) {
            return ViewModel(
                ViewModel.State.PAYWALL_OVERLAY,
                paywallOverlayFile = AssetPackHtmlFile.PaywallOverlay,
                freeStoriesLeft = paywall.numberOfRemainingFreeArticles,
            )
        } else {
            // Reached by any access state subtype not matched above, which makes the Single from
            // viewModel emit an error.
            throw NoWhenBranchMatchedException()
        }
    }
}
