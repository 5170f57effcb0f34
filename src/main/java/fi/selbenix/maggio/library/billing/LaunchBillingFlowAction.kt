/*
 * Wraps a client, activity and product as a Unit-taking function; invoking it calls
 * launchBillingFlow and returns its result.
 */
package fi.selbenix.maggio.library.billing

import android.app.Activity

import com.android.billingclient.api.BillingClient

class LaunchBillingFlowAction(private val client: BillingClient, private val activity: Activity, private val product: InAppBillingProduct) : (Unit) -> Any? {

    override fun invoke(unit: Unit): Any? {
        return launchBillingFlow(client, activity, product, unit)
    }
}
