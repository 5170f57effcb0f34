/*
 * Callback that receives the outcome of fetchAllPurchases on the UI executor.
 */
package fi.selbenix.maggio.library.billing.operations

import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions

interface FetchAllPurchasesResult {
        fun fetchFailed()
        fun fetchedSuccessfully(inAppPurchaseDescriptions: InAppPurchaseDescriptions)
    }
