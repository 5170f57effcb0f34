package fi.selbenix.maggio.library.paywall

import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import io.reactivex.disposables.CompositeDisposable

/**
 * The reader's access level as analytics reports it: entitled while the entitlements hold any
 * entitlement, metered while the paywall meter has free articles left, otherwise free.
 */
class AccessLevelAnalytics(
    private val entitlements: EntitlementsProvider,
    private val newsPaywall: NewsPaywall?,
    @Suppress("unused") disposeBag: CompositeDisposable,
) {
    enum class AccessLevel(val analyticsValue: String) { ENTITLED("entitled"), METERED("metered"), FREE("free") }

    fun accessLevel(): AccessLevel = when {
        entitlements.currentEntitlements.isNotEmpty() -> AccessLevel.ENTITLED
        (newsPaywall?.numberOfRemainingFreeArticles ?: 0) > 0 -> AccessLevel.METERED
        else -> AccessLevel.FREE
    }
}
