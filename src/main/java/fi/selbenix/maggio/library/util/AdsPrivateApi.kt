package fi.selbenix.maggio.library.util

import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader
import fi.selbenix.common.Log
import java.io.File

/**
 * Reaches the parts of the ad SDK's AdManager the app needs but the SDK keeps private.
 */
object AdsPrivateApi {
    /** The MRAID script file the ad SDK downloaded; null when it has none (or on any failure). */
    fun getMraidFile(adManager: AdManager): File? = try {
        AdManager::class.java.getDeclaredMethod("getMraidFile")
            .apply { isAccessible = true }
            .invoke(adManager) as? File
    } catch (e: Exception) {
        Log.warn(e)
        null
    }

    /** The analytics user token of the ad SDK (the device identifier of the analytics). */
    fun getUserToken(adManager: AdManager, callback: (String?) -> Unit) {
        adManager.getUserToken(IAnalyticsUserTokenDownloader.TokenListener { token -> callback(token) })
    }
}
