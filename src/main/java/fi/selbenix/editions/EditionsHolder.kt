/*
 * Keeps one process-wide Editions instance: create builds it on the first call, and later calls
 * only log a warning, leaving the existing instance and its settings unchanged.
 */
package fi.selbenix.editions

import android.content.Context
import fi.selbenix.ads.AdManager
import fi.selbenix.common.Log
import fi.selbenix.common.shared.TokenProvider

object EditionsHolder {
    /**
     * Stays null until create runs; only code in this module can assign it.
     */
    var instance: Editions? = null
        internal set

    fun create(
        appId: String,
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener?,
        context: Context,
        adManager: AdManager?,
        configuration: EditionsConfiguration = EditionsConfiguration()
    ) {
        if (instance != null) {
            Log.warn { "Editions has already been initialized." }
        } else {
            instance = Editions(
                appId,
                tokenProvider,
                analyticsListener,
                context,
                adManager,
                configuration
            )
        }
    }
}
