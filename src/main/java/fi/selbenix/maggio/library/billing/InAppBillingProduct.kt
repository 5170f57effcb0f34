package fi.selbenix.maggio.library.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails

/**
 * A product offered by Google Play. A subscription is bought through its first offer, and its
 * price is the offer's last (recurring) pricing phase.
 */
class InAppBillingProduct(val productDetails: ProductDetails) {
    val identifier: String = productDetails.productId

    val offerToken: String? = productDetails.subscriptionOfferDetails?.firstOrNull()?.offerToken

    private val subscriptionPrice = productDetails.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.lastOrNull()
    private val singlePrice = productDetails.oneTimePurchaseOfferDetails

    /** The price as Google Play formats it for the user. */
    val price: String? = subscriptionPrice?.formattedPrice ?: singlePrice?.formattedPrice

    val priceCurrencyCode: String? = subscriptionPrice?.priceCurrencyCode ?: singlePrice?.priceCurrencyCode

    val priceForAnalytics: Double? = (subscriptionPrice?.priceAmountMicros ?: singlePrice?.priceAmountMicros)?.let { it / 1_000_000.0 }

    val typeForAnalytics: String
        get() = if (isSubscription()) "subscription" else "single"

    fun isSubscription(): Boolean = productDetails.productType == BillingClient.ProductType.SUBS
}
