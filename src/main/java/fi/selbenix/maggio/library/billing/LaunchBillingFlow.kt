/*
 * Builds Play Billing flow parameters for one product and opens the purchase screen, either as a
 * plain purchase or as a subscription replacement. Both paths share the product-details part built
 * by productDetailsParams.
 */
package fi.selbenix.maggio.library.billing

import android.app.Activity

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult

/**
 * The offer token is set only when the product has one, which comes from its first subscription
 * offer. One-time products have none and are launched without it.
 */
private fun productDetailsParams(product: InAppBillingProduct): BillingFlowParams.ProductDetailsParams =
    BillingFlowParams.ProductDetailsParams.newBuilder()
        .setProductDetails(product.productDetails)
        .apply { product.offerToken?.let { setOfferToken(it) } }
        .build()

/** Opens Google Play's purchase screen for [product]; the result says whether it opened. */
fun launchBillingFlow(client: BillingClient, activity: Activity, product: InAppBillingProduct, unit: Unit): BillingResult {
    val params = BillingFlowParams.newBuilder()
        .setProductDetailsParamsList(listOf(productDetailsParams(product)))
        .build()
    // The result says only whether the screen could be shown. The purchase's outcome arrives later
    // through the client's PurchasesUpdatedListener.
    return client.launchBillingFlow(activity, params)
}

/** Like [launchBillingFlow], but the new subscription replaces the one bought with [oldPurchaseToken]. */
fun launchUpgradeBillingFlow(client: BillingClient, activity: Activity, product: InAppBillingProduct, oldPurchaseToken: String, unit: Unit): BillingResult {
    // WITH_TIME_PRORATION switches to the new subscription at once and prorates the old one's
    // remaining time.
    val params = BillingFlowParams.newBuilder()
        .setProductDetailsParamsList(listOf(productDetailsParams(product)))
        .setSubscriptionUpdateParams(
            BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldPurchaseToken(oldPurchaseToken)
                .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION)
                .build()
        )
        .build()
    return client.launchBillingFlow(activity, params)
}
