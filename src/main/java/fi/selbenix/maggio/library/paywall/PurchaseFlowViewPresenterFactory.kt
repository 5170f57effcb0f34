/*
 * Holds dependencies shared by the purchase-flow screens and builds a presenter for a named asset.
 * Each presenter gets a new PurchaseFlowInteractor as its listener, built with the same purchase
 * manager and IAP context.
 */
package fi.selbenix.maggio.library.paywall

import android.view.ViewGroup
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.ui.WebViewMediaUploadHelper
import io.reactivex.Single
import kotlinx.coroutines.CoroutineScope

class PurchaseFlowViewPresenterFactory(
	private val httpServerPort: Int,
	private val htmlProvider: AssetPackHtmlProvider,
	private val containerView: ViewGroup,
	private val paywall: NewsPaywall?,
	private val iapContext: PaywallIapContext?,
	private val accessInformation: Single<String>,
	private val purchaseManager: PurchaseManager?
) {
	/**
	 * A containerView passed here takes precedence over the factory's own; closeListener goes to
	 * the interactor, not to the presenter.
	 */
	fun presenterFromAsset(assetName: String, scope: CoroutineScope, containerView: ViewGroup? = null, configuration: PurchaseFlowViewPresenter.Configuration = PurchaseFlowViewPresenter.Configuration(), mediaUploadHelper: WebViewMediaUploadHelper? = null, closeListener: (() -> Unit)? = null): PurchaseFlowViewPresenter {
		val presenter = PurchaseFlowViewPresenter(httpServerPort, htmlProvider, AssetPackHtmlFile.File(assetName), containerView ?: this.containerView, paywall, iapContext, accessInformation, scope, configuration = configuration, mediaUploadHelper = mediaUploadHelper)
		// The listener is set after construction because the interactor needs the presenter it
		// drives.
		presenter.listener = PurchaseFlowInteractor(presenter, purchaseManager, iapContext, closeListener)
		return presenter
	}
}
