package fi.selbenix.maggio.library.paywall

import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.editions.RequestCompletable

/**
 * Shows a paywall over a view hierarchy
 */
interface PaywallViewPresenter {
	/**
	 * @param requestCompletable a RequestCompletable - use the respective methods to communicate progress back to the calling entity.
	 */
	fun showPaywallViewIfNeeded(edition: Edition, params: Map<String, String> = emptyMap(), requestCompletable: RequestCompletable? = null)
}
