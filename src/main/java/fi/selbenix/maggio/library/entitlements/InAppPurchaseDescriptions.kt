package fi.selbenix.maggio.library.entitlements

import com.google.gson.Gson
import fi.selbenix.maggio.library.billing.InAppBillingPurchase

/**
 * Describes the current (most up-to-date) in app purchases made by this user. Store this object
 * and update it with information you read from Google Play Billing Library.
 */
data class InAppPurchaseDescriptions(
        /**
         * List of all current single-purchase in app purchases.
         */
        val singles: List<InAppBillingPurchase>,

        /**
         * List of all current subscription in app purchases.
         */
        val subscriptions: List<InAppBillingPurchase>,
) {
    /**
     * Empty only when both the single purchases and the subscriptions lists are empty.
     */
    fun isEmpty(): Boolean {
        return singles.isEmpty() && subscriptions.isEmpty()
    }

    /**
     * Gson serialises both lists, and fromJson reads that same shape back. Malformed JSON makes
     * Gson throw.
     */
    fun jsonRepresentation(): String {
        return Gson().toJson(this)
    }

    companion object {
        fun fromJson(json: String): InAppPurchaseDescriptions {
            return Gson().fromJson(json, InAppPurchaseDescriptions::class.java)
        }
    }
}
