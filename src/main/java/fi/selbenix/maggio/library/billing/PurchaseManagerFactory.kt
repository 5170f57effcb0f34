package fi.selbenix.maggio.library.billing

import android.app.Activity

/** Makes a [PurchaseManager] for the configured product ids per activity. */
class PurchaseManagerFactory(private val allSkuIds: Array<String>) {
    fun create(activity: Activity, events: PurchaseManager.Events): PurchaseManager =
        PurchaseManager(activity, allSkuIds, events)
}
