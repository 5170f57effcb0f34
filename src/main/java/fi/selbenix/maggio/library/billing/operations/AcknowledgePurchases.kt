/*
 * Wraps the billing client's callback-based acknowledgement in RxJava Singles: one Single per
 * purchase, and a combined Single that succeeds only once every purchase in a list has been
 * acknowledged.
 */
package fi.selbenix.maggio.library.billing.operations

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import fi.selbenix.common.rx.onErrorIfNotDisposed
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import io.reactivex.Single

fun acknowledgePurchase(billingClient: BillingClient, purchase: Purchase): Single<BillingResult> {
    return Single.create { emitter ->
        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        // Any response code other than OK becomes an error that carries the numeric code, so
        // callers get a failure and never a result they must inspect.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams) { result ->
            if (result.responseCode == BillingResponseCode.OK) {
                emitter.onSuccessIfNotDisposed(result)
            } else {
                emitter.onErrorIfNotDisposed(Exception("response code: ${result.responseCode}"))
            }
        }
    }
}

fun acknowledgePurchases(billingClient: BillingClient, purchases: List<Purchase>): Single<Unit> {
    val observables = ArrayList<Single<BillingResult>>(purchases.size)
    for (purchase in purchases) {
        observables.add(acknowledgePurchase(billingClient, purchase))
    }
    // The zip fails as soon as any one acknowledgement fails, and the individual results are
    // discarded.
    return Single.zip(observables) { Unit }
}
