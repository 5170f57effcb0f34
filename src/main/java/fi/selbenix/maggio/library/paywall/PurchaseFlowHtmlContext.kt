package fi.selbenix.maggio.library.paywall

import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.promise.await
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.SimpleIapProduct
import fi.selbenix.maggio.library.login.oauth2.OAuth2Credentials

import io.reactivex.Single

import kotlinx.coroutines.CoroutineScope

/**
 * The news access of a flow that is about no article: "access" when the user has any
 * entitlement, else "no_access"; "unknown" without entitlements service. Read when subscribed.
 */
fun legacyAccessInformation(): Single<String> = Single.fromCallable {
    val entitlementsProvider = Provider.async?.entitlementsProvider
    when {
        entitlementsProvider == null -> "unknown"
        entitlementsProvider.currentEntitlements.isNotEmpty() -> "access"
        else -> "no_access"
    }
}

/**
 * Pushes the page context of [presenter] into [webViewWrapper] once its access information is
 * known. [oauth2Credentials] are the credentials that changed, if that started the update; the
 * user shown comes from the login state.
 */
fun updateHtmlContextAction(
    oauth2Credentials: OAuth2Credentials?,
    presenter: PurchaseFlowViewPresenter,
    webViewWrapper: MraidWebViewWrapper,
    products: List<SimpleIapProduct>,
    isRestoring: Boolean,
): suspend CoroutineScope.() -> Unit = {
    val accessInformation = presenter.accessInformation.await()
    PaywallHtmlContext.updateContext(
        webViewWrapper,
        presenter.paywall?.numberOfRemainingFreeArticles ?: 0,
        products,
        accessInformation,
        presenter.loginStateProvider,
        isRestoring,
        presenter.iapContext,
    )
}
