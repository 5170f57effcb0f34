/*
 * Keeps one Google Play billing client for an activity and funnels all work through whenConnected.
 * That method runs work at once when connected, or queues it and starts a single connection
 * attempt. Connection results move to the UI thread, where connectionFinished either runs or fails
 * every queued item. Product queries for both types are queued at construction. Purchases launch
 * the billing flow and finish in onPurchasesUpdated, which reads all purchases back before
 * reporting completion.
 */
package fi.selbenix.maggio.library.billing

import android.app.Activity

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.billing.operations.FetchAllPurchasesResult
import fi.selbenix.maggio.library.billing.operations.ParseProductDetails
import fi.selbenix.maggio.library.billing.operations.PurchasePreCheckResult
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.billing.operations.fetchAllPurchases as fetchAllPurchasesOfClient

/**
 * Buys and restores the products [allSkuIds] through Google Play billing and reports every step to
 * [events]. Work waits until the billing service is connected; when it can't be connected, the
 * waiting work fails. Purchases are read back through fetchAllPurchases, which acknowledges new
 * purchases and leaves pending ones out. [makeClient] builds the Google Play billing client.
 */
class PurchaseManager(
    private val activity: Activity,
    private val allSkuIds: Array<String>,
    private var events: Events?,
    makeClient: (PurchasesUpdatedListener) -> BillingClient = { listener ->
        BillingClient.newBuilder(activity)
            .setListener(listener)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
    },
) {
    // Callbacks that come from billing-client results are delivered through
    // activity.runOnUiThread. onStartPurchase and onRestoreStarted are called on the caller's
    // thread.
    interface Events {
        fun onPurchaseStarted()
        fun onPurchaseCanceled()
        fun onPurchaseCompleted(inAppPurchaseDescriptions: InAppPurchaseDescriptions)
        fun onPurchaseFailed()
        fun onStartPurchase(product: InAppBillingProduct)
        fun onStartPurchaseFailed()
        fun onRestoreStarted()
        fun onRestoreCompleted(inAppPurchaseDescriptions: InAppPurchaseDescriptions)
        fun onRestoreFailed()
        fun onSingleProductsUpdating()
        fun onSingleProductsReceived(products: List<InAppBillingProduct>)
        fun onSingleProductsFailed()
        fun onSubscriptionProducts(products: List<InAppBillingProduct>)
        fun onSubscriptionProductsUpdating()
        fun onSubscriptionProductsFailed()
    }

    // The update listener forwards purchase results to onPurchasesUpdated. The client lives as
    // long as the manager and is closed only in dispose.
    private val client: BillingClient = makeClient(PurchasesUpdatedListener { result, purchases -> onPurchasesUpdated(result, purchases) })

    // connected means the last setup finished OK. connecting is true while a startConnection call
    // is outstanding, so at most one attempt runs at a time.
    private var connected = false
    private var connecting = false

    /** Work waiting for the connection: what to run, and what to do when the connection fails. */
    private val waiting = mutableListOf<Pair<(Unit) -> Any?, () -> Unit>>()

    // This block must stay below client and waiting, which whenConnected uses, because properties
    // initialise in declaration order. The second call finds connecting already true and only
    // queues, so both queries share one connection.
    init {
        whenConnected({ queryProducts(BillingClient.ProductType.SUBS) }, { events?.onSubscriptionProductsFailed() })
        whenConnected({ queryProducts(BillingClient.ProductType.INAPP) }, { events?.onSingleProductsFailed() })
    }

    private fun whenConnected(action: (Unit) -> Any?, failure: () -> Unit) {
        if (connected) {
            action(Unit)
            return
        }
        waiting.add(action to failure)
        if (connecting) {
            return
        }
        connecting = true
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                // Setup results are handed to the UI thread, so the flags and the queue change on
                // the same thread as the query results.
                activity.runOnUiThread { connectionFinished(result.responseCode == BillingResponseCode.OK) }
            }

            override fun onBillingServiceDisconnected() {
                // A lost service counts as a failed setup. connected becomes false, so the next
                // whenConnected starts a new connection.
                activity.runOnUiThread { connectionFinished(false) }
            }
        })
    }

    private fun connectionFinished(success: Boolean) {
        connecting = false
        connected = success
        // The queue is copied and cleared before the loop. Work that an action or failure handler
        // queues during the loop goes into a fresh list, instead of being re-run or changing the
        // list being iterated.
        val work = waiting.toList()
        waiting.clear()
        if (!success) {
            Log.warn("Google Play billing is not available")
        }
        // Example: if setup fails while both product queries are queued,
        // onSubscriptionProductsFailed and onSingleProductsFailed both run.
        work.forEach { (action, failure) -> if (success) action(Unit) else failure() }
    }

    private fun queryProducts(type: String) {
        // Tells the listener a query has started, then asks for every configured id with this one
        // product type.
        if (type == BillingClient.ProductType.SUBS) events?.onSubscriptionProductsUpdating() else events?.onSingleProductsUpdating()
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(allSkuIds.map {
                QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(type).build()
            })
            .build()
        client.queryProductDetailsAsync(params) { result, productDetails ->
            val products = ParseProductDetails.parseProductResult(result.responseCode, productDetails)
            activity.runOnUiThread {
                when {
                    type == BillingClient.ProductType.SUBS && products != null -> events?.onSubscriptionProducts(products)
                    type == BillingClient.ProductType.SUBS -> events?.onSubscriptionProductsFailed()
                    products != null -> events?.onSingleProductsReceived(products)
                    else -> events?.onSingleProductsFailed()
                }
            }
        }
    }

    fun fetchAllPurchases(result: FetchAllPurchasesResult) {
        whenConnected({ fetchAllPurchasesOfClient(client, result) }, { result.fetchFailed() })
    }

    fun purchase(product: InAppBillingProduct) {
        startPurchase(product, LaunchBillingFlowAction(client, activity, product))
    }

    /** Buys [product] in place of the subscription bought with [oldPurchaseToken]. */
    fun updateSubscription(product: InAppBillingProduct, oldPurchaseToken: String) {
        startPurchase(product, LaunchUpgradeBillingFlowAction(client, activity, product, oldPurchaseToken))
    }

    private fun startPurchase(product: InAppBillingProduct, launch: (Unit) -> Any?) {
        // This is told before connecting, so a connection that later fails still pairs it with
        // onStartPurchaseFailed.
        events?.onStartPurchase(product)
        whenConnected({
            // A launch result that isn't a BillingResult reaches the pre-check as null. OK only
            // means the purchase screen opened; the outcome arrives in onPurchasesUpdated.
            when (PurchasePreCheckResult.preCheckPurchaseResult(launch(Unit) as? BillingResult)) {
                PurchasePreCheckResult.OK -> events?.onPurchaseStarted()
                PurchasePreCheckResult.CANCELED -> events?.onPurchaseCanceled()
                else -> events?.onStartPurchaseFailed()
            }
        }, { events?.onStartPurchaseFailed() })
    }

    private fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        activity.runOnUiThread {
            when (result.responseCode) {
                // On OK, all purchases are read back, and the full descriptions go to
                // onPurchaseCompleted.
                BillingResponseCode.OK -> fetchAllPurchases(object : FetchAllPurchasesResult {
                    override fun fetchFailed() {
                        events?.onPurchaseFailed()
                    }

                    override fun fetchedSuccessfully(inAppPurchaseDescriptions: InAppPurchaseDescriptions) {
                        events?.onPurchaseCompleted(inAppPurchaseDescriptions)
                    }
                })
                BillingResponseCode.USER_CANCELED -> events?.onPurchaseCanceled()
                else -> events?.onPurchaseFailed()
            }
        }
    }

    /** Reads the user's purchases from Google Play again; [completion] runs after the events are told. */
    fun restorePurchases(completion: (() -> Unit)? = null) {
        events?.onRestoreStarted()
        fetchAllPurchases(object : FetchAllPurchasesResult {
            override fun fetchFailed() {
                events?.onRestoreFailed()
                completion?.invoke()
            }

            override fun fetchedSuccessfully(inAppPurchaseDescriptions: InAppPurchaseDescriptions) {
                events?.onRestoreCompleted(inAppPurchaseDescriptions)
                completion?.invoke()
            }
        })
    }

    fun dispose() {
        // Nulling events silences callbacks that still arrive. Clearing the queue means queued
        // work neither runs nor fails.
        events = null
        waiting.clear()
        client.endConnection()
    }
}
