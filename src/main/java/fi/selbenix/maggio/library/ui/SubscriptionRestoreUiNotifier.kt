package fi.selbenix.maggio.library.ui

import android.widget.Toast
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.operations.AutomaticIapRestorer
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.standalone.R

/**
 * Tells the user when a subscription bought earlier on the store account was restored outside the
 * paywall (the paywall shows that itself).
 */
class SubscriptionRestoreUiNotifier(private val automaticIapRestorer: AutomaticIapRestorer? = null) {
    fun notifyUserIfNeeded(descriptions: InAppPurchaseDescriptions, paywallSourceUsed: Boolean) {
        if (paywallSourceUsed || descriptions.subscriptions.isEmpty()) return
        val context = Provider.uiContext.value ?: return
        Toast.makeText(context, Provider.static.localeContext.getString(R.string.ui_subscription_restored), Toast.LENGTH_LONG).show()
    }
}
