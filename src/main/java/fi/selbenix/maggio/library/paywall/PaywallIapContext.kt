/*
 * Receives billing events from PurchaseManager, remembers which product is being bought, and turns
 * purchase and restore outcomes into analytics events and callbacks. Single and subscription
 * product lists arrive separately, and onUpdateIapProductsCallback fires only once both have been
 * received. Completed purchases and restores first hand their descriptions to the user-profile
 * gateway when it is configured, then refresh entitlements, and run the success analytics and
 * restore callbacks only after that refresh ends. onStartPurchase has to come before a completion,
 * cancel or failure, because those read productBeingPurchased and then clear it.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.InAppBillingProduct
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.entitlements.UserProfilePurchasedProductsGateway
import fi.selbenix.maggio.library.event.LibraryAnalytics

class PaywallIapContext(
	private val restoreIsTriggeredByUser: () -> Boolean,
	private val onRestoreSubscriptionCallback: ((InAppPurchaseDescriptions?, Boolean) -> Unit)? = null
) : PurchaseManager.Events {

	interface PurchaseErrorListener {
		fun onPurchaseError(productIdentifier: String)
	}

	private var singleProducts: List<InAppBillingProduct>? = null
	private var subscriptionProducts: List<InAppBillingProduct>? = null
	private var productBeingPurchased: InAppBillingProduct? = null
	var onUpdateIapProductsCallback: (() -> Unit)? = null
	var restoredActiveSubscriptionCallback: (() -> Unit)? = null
	var purchaseErrorListener: PurchaseErrorListener? = null
	private var currentProducts: InAppPurchaseDescriptions? = null
	/**
	 * Null when the gateway is not configured; then purchases are not stored, and onRestoreStarted
	 * sets currentProducts to null.
	 */
	private val userProfilePurchasedProductsGateway: UserProfilePurchasedProductsGateway? = if (UserProfilePurchasedProductsGateway.isConfigured()) UserProfilePurchasedProductsGateway else null

	/**
	 * Fires after every later list update as well, not just the first time both are present, and
	 * fires even when a list is empty.
	 */
	private fun checkProductsUpdated() {
		if (singleProducts != null && subscriptionProducts != null) {
			onUpdateIapProductsCallback?.invoke()
		}
	}

	fun productForIdentifier(identifier: String): InAppBillingProduct? {
		// Searches single products first, so an identifier present in both lists resolves to the
		// single product; a miss there falls through to the subscriptions.
		return singleProducts?.firstOrNull { p -> p.identifier == identifier } ?: subscriptionProducts?.firstOrNull { p -> p.identifier == identifier }
	}

	private fun purchaseFailed() {
		val productBeingPurchased = productBeingPurchased
		if (productBeingPurchased == null) {
			Log.error("No product being purchased!")
			return
		}
		purchaseErrorListener?.onPurchaseError(productBeingPurchased.identifier)
		analyticsPurchaseFailed(productBeingPurchased)
		this.productBeingPurchased = null
	}

	/**
	 * A cancel reaches the listener through onPurchaseError too, so the listener sees the same
	 * call as for a failure; only the analytics event differs.
	 */
	private fun purchaseCanceled() {
		val productBeingPurchased = productBeingPurchased
		if (productBeingPurchased == null) {
			Log.error("No product being purchased!")
			return
		}
		purchaseErrorListener?.onPurchaseError(productBeingPurchased.identifier)
		analyticsPurchaseCanceled(productBeingPurchased)
		this.productBeingPurchased = null
	}

	/**
	 * Success does not call the listener; it only writes analytics and clears the pending product.
	 */
	private fun purchaseSucceeded() {
		val productBeingPurchased = productBeingPurchased
		if (productBeingPurchased == null) {
			Log.error("No product being purchased!")
			return
		}
		analyticsPurchaseSucceeded(productBeingPurchased)
		this.productBeingPurchased = null
	}

	private fun analyticsPurchaseBegan(product: InAppBillingProduct) {
		LibraryAnalytics.write(createIapProductEvent("IAP Purchase Began", product))
	}

	private fun analyticsPurchaseSucceeded(product: InAppBillingProduct) {
		LibraryAnalytics.write(createIapProductEvent("Purchase Successful", product))
	}

	private fun analyticsPurchaseCanceled(product: InAppBillingProduct) {
		LibraryAnalytics.write(createIapProductEvent("Purchase Cancelled", product))
	}

	private fun analyticsPurchaseFailed(product: InAppBillingProduct) {
		LibraryAnalytics.write(createIapProductEvent("Purchase Failed", product))
	}

	private fun createIapProductEvent(eventName: String, product: InAppBillingProduct): Event {
		return Event.create(eventName)
			.withAttribute("PriceGross", product.priceForAnalytics)
			.withAttribute("PurchaseType", product.typeForAnalytics)
			.withAttribute("Currency", product.priceCurrencyCode)
	}

	/**
	 * Looked up on each access, so it is null whenever Provider.async is null.
	 */
	private val entitlementsProvider: EntitlementsProvider?
		get() = Provider.async?.entitlementsProvider

	/**
	 * Runs completion exactly once: after the refresh succeeds or fails, or at once when there is
	 * no provider or no refresh.
	 */
	private fun updateEntitlementsWithPurchases(inAppPurchaseDescriptions: InAppPurchaseDescriptions, completion: () -> Unit) {
		userProfilePurchasedProductsGateway?.purchasedProducts = inAppPurchaseDescriptions
		val entitlementsProvider = entitlementsProvider
		if (entitlementsProvider != null) {
			// A null refresh runs completion at once. Otherwise completion runs when the refresh
			// succeeds or fails.
			val subscribed = entitlementsProvider.refreshEntitlementsIgnoringExpiryWithCallback()?.subscribeBy(
				onError = {
					Log.error("Entitlement refresh failed: $it")
					completion()
				},
				onSuccess = { completion() }
			)
			// Returning here keeps completion from also running below, which would run it twice.
			if (subscribed != null) {
				return
			}
		}
		completion()
	}

	override fun onPurchaseCanceled() {
		purchaseCanceled()
	}

	override fun onPurchaseCompleted(inAppPurchaseDescriptions: InAppPurchaseDescriptions) {
		updateEntitlementsWithPurchases(inAppPurchaseDescriptions) {
			// A completion can arrive without a matching onStartPurchase, and this check avoids
			// the "No product being purchased!" error in that case.
			if (productBeingPurchased != null) {
				purchaseSucceeded()
			}
		}
	}

	override fun onStartPurchaseFailed() {
		purchaseFailed()
	}

	override fun onPurchaseFailed() {
		purchaseFailed()
	}

	override fun onRestoreCompleted(inAppPurchaseDescriptions: InAppPurchaseDescriptions) {
		// Order inside the completion: optional analytics, the restore callback with a false
		// failure flag, the active-subscription callback only when subscriptions is not empty, and
		// then currentProducts is replaced.
		updateEntitlementsWithPurchases(inAppPurchaseDescriptions) {
			if (restoreIsTriggeredByUser()) {
				LibraryAnalytics.write(Event.create("Restore Completed"))
			}
			onRestoreSubscriptionCallback?.invoke(inAppPurchaseDescriptions, false)
			if (inAppPurchaseDescriptions.subscriptions.isNotEmpty()) {
				restoredActiveSubscriptionCallback?.invoke()
			}
			this.currentProducts = inAppPurchaseDescriptions
		}
	}

	override fun onRestoreFailed() {
		if (restoreIsTriggeredByUser()) {
			LibraryAnalytics.write(Event.create("Restore Failed"))
		}
		// A failed restore is reported as null descriptions with the failure flag set to true.
		onRestoreSubscriptionCallback?.invoke(null, true)
	}

	override fun onRestoreStarted() {
		// Takes the purchases the gateway held before the restore, so they are available while it
		// runs.
		currentProducts = userProfilePurchasedProductsGateway?.purchasedProducts
		if (restoreIsTriggeredByUser()) {
			LibraryAnalytics.write(Event.create("Restore Began"))
		}
	}

	override fun onSingleProductsFailed() {
	}

	override fun onSingleProductsReceived(products: List<InAppBillingProduct>) {
		this.singleProducts = products
		checkProductsUpdated()
	}

	override fun onSingleProductsUpdating() {
	}

	override fun onStartPurchase(product: InAppBillingProduct) {
		// Overwrites any product still pending from an earlier start.
		this.productBeingPurchased = product
		analyticsPurchaseBegan(product)
	}

	override fun onPurchaseStarted() {}

	override fun onSubscriptionProducts(products: List<InAppBillingProduct>) {
		this.subscriptionProducts = products
		checkProductsUpdated()
	}

	override fun onSubscriptionProductsFailed() {
	}

	override fun onSubscriptionProductsUpdating() {
	}
}
