/*
 * Decides whether buying a product should start a new purchase or replace an owned subscription,
 * then starts that flow. All purchases are fetched through a callback wrapped in a Single. The map
 * step checks owned subscriptions against the configured group holding the product, and its result
 * selects purchase or updateSubscription. Any failure in the chain is logged and reported with the
 * product id.
 */
package fi.selbenix.maggio.library.billing

import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import io.reactivex.Single

/**
 * Hands the emitter to FetchAllPurchasesCallback, so the Single finishes only when that callback
 * signals it.
 */
private fun PurchaseManager.fetchAllPurchasesSingle(): Single<InAppPurchaseDescriptions> {
    return Single.create { emitter ->
        fetchAllPurchases(FetchAllPurchasesCallback(emitter))
    }
}

fun PurchaseManager.purchaseWithSubscriptionUpgradeCheck(
    product: InAppBillingProduct
) {
    val userProfile = Provider.static.userProfile

    this.fetchAllPurchasesSingle()
        .map<PurchaseCheckResult> { availablePurchases ->
            // An existing subscription in the same group as the product is updated instead of buying a new one
            if (product.isSubscription() && availablePurchases.subscriptions.isNotEmpty()) {
                // A missing config falls through to a plain purchase. first throws when no group
                // lists the product, so the chain ends in onError and no purchase starts.
                userProfile.appConfig?.paywallConfiguration?.iapProducts?.subscriptionGroups?.let { subscriptionGroups ->
                    subscriptionGroups.first { group -> group.productIds.contains(product.identifier) }.productIds.let { productGroupsWhereUserHasSubscription ->
                        val anySubscription = availablePurchases.subscriptions.firstOrNull { productGroupsWhereUserHasSubscription.contains(it.productId) }

                        // Example: owning A in group [A, B] and buying A gives Purchase, while
                        // buying B gives SubscriptionUpdate with A's token.
                        if (anySubscription?.productId == product.identifier) {
                            return@map PurchaseCheckResult.Purchase(product)
                        } else if (anySubscription != null) {
                            return@map PurchaseCheckResult.SubscriptionUpdate(product, anySubscription.purchaseToken)
                        }
                    }
                }
            }
            PurchaseCheckResult.Purchase(product)
        }
        .subscribeBy(
            onSuccess = {
                when (it) {
                    is PurchaseCheckResult.Purchase -> purchase(it.product)
                    is PurchaseCheckResult.SubscriptionUpdate -> updateSubscription(it.product, it.purchaseToken)
                }
            },
            onError = {
                Log.error(it)
                val errorInfo = mapOf(
                    "Exception message" to it.message,
                    "Exception class name" to it.javaClass.name,
                    "Product id" to product.identifier
                )
                RichieErrorReporting.sendErrorReport("Starting purchase failed", "Extra info", errorInfo)
            }
        )
}
