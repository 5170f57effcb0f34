/*
 * Reaches non-public members of AdManager through reflection: one function fetches the singleton
 * through its static getInstance, and the other reads the networking object from a given instance.
 * Both property getters look the Method up again on every access, and both functions make it
 * accessible before invoking it.
 */
package fi.selbenix.editions.internal.util

import fi.selbenix.ads.AdManager
import fi.selbenix.common.interfaces.AppdataNetworking
import java.lang.reflect.Method

object AdsPrivateApi
{
    val adManagerMethod: Method
        get() = AdManager::class.java.getDeclaredMethod("getInstance")

    val appdataNetworkingMethod: Method
        get() = AdManager::class.java.getDeclaredMethod("getAppdataNetworking")

    /**
     * Get the private core AdManager singleton instance on Android
     */
    fun adManagerInstance(): AdManager? {
        return try {
            val method = adManagerMethod
            method.isAccessible = true
            // Any reflection failure, or a result that is not an AdManager, gives null instead of
            // an exception.
            method.invoke(null) as? AdManager
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Get the private AppdataNetworking property of the given [AdManager] on Android
     */
    fun appdataNetworking(adManager: AdManager): AppdataNetworking {
        try {
            val method = appdataNetworkingMethod
            method.isAccessible = true
            return method.invoke(adManager) as AppdataNetworking
        } catch (e: Exception) {
            // Unlike adManagerInstance, failures here are rethrown wrapped, including a null or
            // wrongly typed result that fails the cast.
            throw IllegalStateException(e)
        }
    }
}
