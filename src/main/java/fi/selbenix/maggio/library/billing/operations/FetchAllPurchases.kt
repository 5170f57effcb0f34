/*
 * Loads one-time and subscription purchases in parallel, acknowledges any that are not yet
 * acknowledged, and reports the combined outcome to a FetchAllPurchasesResult on the UI executor.
 * fetchAllPurchases zips two fetchPurchases calls. Each call queries the billing client and parses
 * every purchase's JSON into InAppBillingPurchase with a shared Gson. If some purchases are
 * unacknowledged, it acknowledges them and queries once more. The re-query passes
 * shouldAcknowledge = false, so a second round that still finds unacknowledged purchases ends in
 * an error and does not loop.
 */
@file:JvmName("FetchAllPurchases")

package fi.selbenix.maggio.library.billing.operations

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import com.google.gson.Gson
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.rx.onErrorIfNotDisposed
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.billing.InAppBillingPurchase
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/**
 * Runs after the first query finds unacknowledged purchases. The re-fetched list replaces the
 * first one entirely, so it also contains the newly acknowledged purchases.
 */
private fun BillingClient.acknowledgePurchasesAndReFetch(type: String, gson: Gson, purchases: List<Purchase>): Single<List<InAppBillingPurchase>> =
    acknowledgePurchases(this, purchases)
        .flatMap { fetchPurchases(type, gson, false) }

fun fetchAllPurchases(billingClient: BillingClient, fetchAllPurchasesResult: FetchAllPurchasesResult) {
    val gson = Gson()
    Single.zip(
        billingClient.fetchPurchases(BillingClient.ProductType.INAPP,gson),
        billingClient.fetchPurchases(BillingClient.ProductType.SUBS,gson)
    ) { inAppPurchases, subscriptionPurchases ->
        InAppPurchaseDescriptions(
            singles = inAppPurchases,
            subscriptions = subscriptionPurchases,
        )
    }.observeOn(Schedulers.from(ExecutorPool.uiExecutor))
        .subscribeBy(
            onError = {
                fetchAllPurchasesResult.fetchFailed()
            },
            onSuccess = {
                fetchAllPurchasesResult.fetchedSuccessfully(it)
            }
        )
}

private fun BillingClient.fetchPurchases(type: String, gson: Gson, shouldAcknowledge: Boolean = true): Single<List<InAppBillingPurchase>> {
    return Single.create { emitter ->
        val queryPurchasesParams = QueryPurchasesParams.newBuilder()
            .setProductType(type)
            .build()
        queryPurchasesAsync(queryPurchasesParams) { result, purchases ->
            if (result.responseCode != BillingResponseCode.OK) {
                emitter.onErrorIfNotDisposed(Exception("Could not get purchases for type: $type"))
                return@queryPurchasesAsync
            }
            val inAppBillingPurchases = java.util.ArrayList<InAppBillingPurchase>()
            val notYetAcknowledgedPurchases = java.util.ArrayList<Purchase>()
            for (purchase in purchases) {
                val inAppBillingPurchase = gson.fromJson<InAppBillingPurchase>(purchase.originalJson, InAppBillingPurchase::class.java)
                // Unacknowledged purchases are held back from the result and appear only after the
                // acknowledge-and-re-fetch round.
                if (!purchase.isAcknowledged) {
                    notYetAcknowledgedPurchases.add(purchase)
                } else {
                    // Purchases with purchase state 2 are left out of the result
                    if (inAppBillingPurchase.purchaseState == null || inAppBillingPurchase.purchaseState != 2) {
                        inAppBillingPurchases.add(inAppBillingPurchase)
                    }
                }
            }

            // For example, three purchases that are all acknowledged are emitted at once. If one
            // is unacknowledged, the first pass acknowledges it and the emitted list comes from
            // the second query.
            if (notYetAcknowledgedPurchases.isEmpty())
                emitter.onSuccessIfNotDisposed(inAppBillingPurchases)
            else {
                if (shouldAcknowledge) {
                    acknowledgePurchasesAndReFetch(type, gson, notYetAcknowledgedPurchases).subscribeBy(
                        onError = { emitter.onErrorIfNotDisposed(it) },
                        onSuccess = { emitter.onSuccessIfNotDisposed(it) }
                    )
                } else {
                    emitter.onErrorIfNotDisposed(Exception("acknowledging purchases failed"))
                }
            }
        }
    }
}
