package fi.selbenix.maggio.library.paywall

import android.os.Handler
import android.os.Looper

import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.billing.purchaseWithSubscriptionUpgradeCheck

/**
 * Carries out what the user asks for in a purchase flow web view: buys and restores through
 * [purchaseManager], resets the meter, and closes the view, then tells [closeListener].
 */
class PurchaseFlowInteractor(
    private val presenter: PurchaseFlowViewPresenter,
    private val purchaseManager: PurchaseManager?,
    private val iapContext: PaywallIapContext?,
    private val closeListener: (() -> Unit)?,
) : PurchaseFlowViewPresenter.Listener {

    override fun onCloseButtonClicked() {
        presenter.dispose(true)
        closeListener?.invoke()
    }

    /**
     * A product Google Play has not offered (or no billing at all) ends as a purchase error, posted
     * so that it follows the presenter's own "purchasing" update.
     */
    override fun onStartPurchase(productIdentifier: String) {
        iapContext?.purchaseErrorListener = presenter
        val product = iapContext?.productForIdentifier(productIdentifier)
        if (product == null || purchaseManager == null) {
            Handler(Looper.getMainLooper()).post { presenter.onPurchaseError(productIdentifier) }
            return
        }
        purchaseManager.purchaseWithSubscriptionUpgradeCheck(product)
    }

    override fun onRestorePurchases() {
        purchaseManager?.restorePurchases() ?: iapContext?.onRestoreFailed()
    }

    override fun onResetMeterClicked() {
        presenter.paywall?.debug_resetMeter()
    }

    override fun onCloseViewRequest() {
        onCloseButtonClicked()
    }
}
