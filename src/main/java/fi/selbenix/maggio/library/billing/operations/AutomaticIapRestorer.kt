package fi.selbenix.maggio.library.billing.operations

import fi.selbenix.maggio.library.billing.PurchaseManager

/**
 * Restores the user's purchases without being asked, when the app's main screen starts, so that
 * purchases made elsewhere reach the entitlements. While it runs, the restore is not the user's.
 */
class AutomaticIapRestorer {
    var restoringPaywallPurchasesAutomatically = false
        private set

    fun restorePaywallPurchases(purchaseManager: PurchaseManager) {
        restoringPaywallPurchasesAutomatically = true
        purchaseManager.restorePurchases {
            restoringPaywallPurchasesAutomatically = false
        }
    }
}
