package fi.selbenix.maggio.library.billing.operations

import fi.selbenix.maggio.library.billing.PurchaseManager

/** Restores purchases when the user asks for it (settings); [enabled] is false without a paywall. */
class IapRestorer(val enabled: Boolean, private val purchaseManager: PurchaseManager?) {
    fun restorePurchases() {
        if (enabled) {
            purchaseManager?.restorePurchases()
        }
    }
}
