/*
 * Turns a product details response into an InAppBillingProduct list, or null when the code is not
 * OK or the conversion throws.
 */
package fi.selbenix.maggio.library.billing.operations

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.ProductDetails
import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.maggio.library.billing.InAppBillingProduct

object ParseProductDetails {
    @JvmStatic
    fun parseProductResult(@BillingResponseCode responseCode: Int, productDetailsList: List<ProductDetails>): List<InAppBillingProduct>? {
        return when {
            responseCode != BillingResponseCode.OK -> {
                null
            }
            else -> {
                // Conversion is all-or-nothing: if any one InAppBillingProduct constructor throws,
                // the error is logged and reported, and null replaces the whole list. An OK code
                // with no details gives an empty list.
                try {
                    val array = ArrayList<InAppBillingProduct>(productDetailsList.size)
                    productDetailsList.forEach {
                        array.add(InAppBillingProduct(it))
                    }
                    return array
                } catch (t: Exception) {
                    Log.error(t)
                    RichieErrorReporting.sendErrorReport(t)
                    return null
                }
            }
        }
    }
}
