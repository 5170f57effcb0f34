/*
 * Detects at runtime which optional feature modules are on the classpath, so the app works with or
 * without them. Each flag resolves a class reference inside a lambda, treats NoClassDefFoundError
 * as absence, and caches the answer lazily on first read. The ad-provider list probes the same way
 * but returns the loaded classes themselves.
 */
package fi.selbenix.maggio.library

import fi.selbenix.appnexus.AppnexusAdViewProvider
import fi.selbenix.blueconicanalytics.BlueConicAnalyticsEventLogger
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.common.AdViewProvider
import fi.selbenix.firebaseanalytics.FirebaseAnalyticsEventLogger
import fi.selbenix.googleads.GoogleAdViewProvider
import fi.selbenix.parsely.ParselyEventLogger
import fi.selbenix.smartads.SmartadsAdViewProvider
import fi.selbenix.sourcepoint.SourcepointCmp
import fi.selbenix.userreportanalytics.UserReportAnalyticsEventLogger

object Dependencies {
    /**
     * Wrapping the class literal in a lambda defers resolving it until inside the try block.
     */
    val hasGoogleAds: Boolean by lazy { classExists { GoogleAdViewProvider::class.java } }
    val hasBooks: Boolean by lazy { classExists { BookLibraryController::class.java } }
    val hasAppnexus: Boolean by lazy { classExists { AppnexusAdViewProvider::class.java } }
    val hasSmartAds: Boolean by lazy { classExists { SmartadsAdViewProvider::class.java } }
    val hasSourcepoint: Boolean by lazy { classExists { SourcepointCmp::class.java } }
    val hasParsely: Boolean by lazy { classExists { ParselyEventLogger::class.java } }
    val hasFirebaseAnalytics: Boolean by lazy { classExists { FirebaseAnalyticsEventLogger::class.java } }
    val hasBlueConicAnalytics: Boolean by lazy { classExists { BlueConicAnalyticsEventLogger::class.java } }
    val hasUserReportAnalytics: Boolean by lazy { classExists { UserReportAnalyticsEventLogger::class.java } }

    // An optional module is present when its class can be loaded and inspected.
    private fun classExists(block: () -> Class<*>): Boolean {
        return try {
            // Only NoClassDefFoundError is caught; any other error propagates to whoever reads the
            // flag.
            block().classes
            true
        } catch (e: NoClassDefFoundError) {
            false
        }
    }

    /**
     * Unlike classExists, only the bare reference is resolved, and it yields the class or null.
     */
    private fun classIfExists(block: () -> Class<*>): Class<*>? {
        return try {
            block()
        } catch (e: NoClassDefFoundError) {
            null
        }
    }

    /**
     * The result keeps the listed order, Google, Appnexus, then Smartads, with missing ones
     * removed.
     */
    fun externalAdViewProviders(): Collection<Class<out AdViewProvider>> {
        @Suppress("UNCHECKED_CAST")
        return listOf(
            classIfExists { GoogleAdViewProvider::class.java },
            classIfExists { AppnexusAdViewProvider::class.java },
            classIfExists { SmartadsAdViewProvider::class.java }
        ).filterNotNull() as Collection<Class<out AdViewProvider>>
    }
}
