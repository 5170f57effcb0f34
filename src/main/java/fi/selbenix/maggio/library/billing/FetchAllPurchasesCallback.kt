/*
 * Adapts the FetchAllPurchasesResult callbacks to a SingleEmitter, so a purchase fetch can be
 * consumed as an Rx Single. Failure becomes an error, and success emits the purchase descriptions.
 */
package fi.selbenix.maggio.library.billing

import fi.selbenix.common.rx.onErrorIfNotDisposed
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.maggio.library.billing.operations.FetchAllPurchasesResult
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions

import io.reactivex.SingleEmitter

/** Hands the result of fetching all purchases on to a Single. */
class FetchAllPurchasesCallback(private val emitter: SingleEmitter<InAppPurchaseDescriptions>) : FetchAllPurchasesResult {
    override fun fetchFailed() {
        // The error carries no cause, only this fixed message.
        emitter.onErrorIfNotDisposed(Exception("Fetching purchases failed"))
    }

    override fun fetchedSuccessfully(inAppPurchaseDescriptions: InAppPurchaseDescriptions) {
        emitter.onSuccessIfNotDisposed(inAppPurchaseDescriptions)
    }
}
