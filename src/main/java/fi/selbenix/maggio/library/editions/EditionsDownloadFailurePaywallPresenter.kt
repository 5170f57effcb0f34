/*
 * Decides how the UI reacts when an edition fails to load, and returns true when it has taken a UI
 * action. A configured error asset for the error's id is tried first and shown as a paywall.
 * Otherwise entitlement errors lead to the paywall and a missing token leads to sign-in, each only
 * when the navigation coordinator allows it. Network and unknown errors return false.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.editions.DownloadInfoException
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.io.model.EditionsErrorAssetMapping
import fi.selbenix.maggio.library.ui.NavigationCoordinator

class EditionsDownloadFailurePaywallPresenter(
    private val editionsErrorAssetMapping: EditionsErrorAssetMapping?
) {
    private fun getNavigationCoordinator(): NavigationCoordinator? {
        return Provider.navigationCoordinator.value
    }

    fun handleEditionDidFailLoading(
        edition: Edition,
        error: DownloadInfoException
    ): Boolean {
        val errorId = EditionsErrorAssetMapping.ErrorId.fromException(error)
        // The result is false when there is no mapping, no entry for errorId, or no coordinator,
        // or when the paywall call returns false; the code then falls through to the per-error
        // handling.
        val didShowErrorAssetPack = editionsErrorAssetMapping?.mapping?.get(errorId)?.let { initialAssetFile ->
            getNavigationCoordinator()?.showPaywallWithInitialAsset(edition, initialAssetFile)
        } ?: false

        if (didShowErrorAssetPack) {
            return true
        }

        when (error) {
            // If the edition is paywalled, show paywall only if it's presentable.
            DownloadInfoException.NoEntitlements,
            DownloadInfoException.EntitlementsExpired,
            DownloadInfoException.InvalidEntitlements -> {
                if (getNavigationCoordinator()?.canDisplayPaywall != true) {
                    return false
                }
                getNavigationCoordinator()?.showPaywallViewIfNeeded(edition)
            }

            // Generic error cases.
            DownloadInfoException.Network, DownloadInfoException.Unknown -> {
                return false
            }

            // If the edition requires authentication, show sign-in only if it's presentable.
            DownloadInfoException.NoToken -> {
                if (getNavigationCoordinator()?.canDisplaySignIn != true) {
                    return false
                }
                getNavigationCoordinator()?.showModalSignInView(
                    reason = edition,
                    graphExtras = mapOf(),
                    message = null
                )
            }
        }

        // Reached only after the paywall or sign-in request has been made for an entitlement or
        // token error.
        return true
    }
}
