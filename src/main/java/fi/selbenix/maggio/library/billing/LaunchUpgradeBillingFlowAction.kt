/*
 * Like the plain launch action, but also carries the old purchase's token, which it passes to
 * launchUpgradeBillingFlow whenever the function is invoked.
 */
package fi.selbenix.maggio.library.billing

import android.app.Activity

import com.android.billingclient.api.BillingClient

class LaunchUpgradeBillingFlowAction(private val client: BillingClient, private val activity: Activity, private val product: InAppBillingProduct, private val oldPurchaseToken: String) : (Unit) -> Any? {

    override fun invoke(unit: Unit): Any? {
        return launchUpgradeBillingFlow(client, activity, product, oldPurchaseToken, unit)
    }
}
