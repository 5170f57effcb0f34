/*
 * Answers connectivity from the ConnectivityManager of the held context, using the application
 * context when it has one.
 */
package fi.selbenix.common.networking

import android.content.Context
import android.net.ConnectivityManager

/** Tells whether the device has a connected network. Without a context it reports one. */
class NetworkStateProvider(context: Context?) {
    private val context: Context? = context?.applicationContext ?: context

    val isInternetConnectionAvailable: Boolean
        get() = context?.let { isInternetConnectionAvailable(it) } ?: true

    companion object {
        @Suppress("DEPRECATION")
        fun isInternetConnectionAvailable(context: Context): Boolean {
            // A missing ConnectivityManager counts as connected, while no active network counts as
            // offline.
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
            return manager.activeNetworkInfo?.isConnected == true
        }
    }
}
