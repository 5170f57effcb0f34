package fi.selbenix.maggio.library.billing

/** How a product is bought: a plain purchase, or an update replacing the subscription with [purchaseToken]. */
sealed class PurchaseCheckResult {
    data class Purchase(val product: InAppBillingProduct) : PurchaseCheckResult()
    data class SubscriptionUpdate(val product: InAppBillingProduct, val purchaseToken: String) : PurchaseCheckResult()
}
