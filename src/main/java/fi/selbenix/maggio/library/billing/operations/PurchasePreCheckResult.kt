/*
 * Maps a billing result's response code onto a fixed set of pre-check outcomes, with FAILED
 * covering anything else.
 */
package fi.selbenix.maggio.library.billing.operations

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult

enum class PurchasePreCheckResult(val value: Int) {
    OK(BillingResponseCode.OK),
    CANCELED(BillingResponseCode.USER_CANCELED),
    SERVICE_UNAVAILABLE(BillingResponseCode.SERVICE_UNAVAILABLE),
    BILLING_UNAVAILABLE(BillingResponseCode.BILLING_UNAVAILABLE),
    ITEM_UNAVAILABLE(BillingResponseCode.ITEM_UNAVAILABLE),
    DEVELOPER_ERROR(BillingResponseCode.DEVELOPER_ERROR),
    ERROR(BillingResponseCode.ERROR),
    ITEM_ALREADY_OWNED(BillingResponseCode.ITEM_ALREADY_OWNED),
    ITEM_NOT_OWNED(BillingResponseCode.ITEM_NOT_OWNED),
    FAILED(-100);

    companion object {
        /**
         * Reverse lookup from response code to entry, built once from all entries.
         */
        private val map = PurchasePreCheckResult.entries.associateBy(PurchasePreCheckResult::value)
        private fun fromInt(type: Int): PurchasePreCheckResult = map[type] ?: FAILED

        /**
         * A null result, or a code with no matching entry, yields FAILED. For example,
         * USER_CANCELED gives CANCELED, and -100 gives FAILED because that is FAILED's own value.
         */
        fun preCheckPurchaseResult(billingResult: BillingResult?): PurchasePreCheckResult {
            return billingResult?.responseCode?.let {
                fromInt(it)
            } ?: FAILED
        }
    }
}
