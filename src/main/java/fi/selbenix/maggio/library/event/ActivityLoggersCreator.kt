/*
 * Builds the activity-bound analytics loggers. The list holds at most one BlueConic logger, and
 * only when the analytics config's external map has a "blueconic" key and the BlueConic dependency
 * is present. The privacy consent is read from the provider at creation time, and any failure
 * leads to an empty list instead of an exception.
 */
package fi.selbenix.maggio.library.event

import android.app.Activity
import fi.selbenix.blueconicanalytics.BlueConicAnalyticsEventLogger
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.interfaces.AnalyticsContextUpdater
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.maggio.library.Dependencies
import org.json.JSONObject

/**
 * Makes the event loggers that need the activity shown (the external ones the appconfig's
 * analytics "external" names), for LibraryAnalytics to use while that activity lives.
 */
class ActivityLoggersCreator(
    private val extraGlobalAttributes: JSONObject?,
    private val httpAnalyticsConfiguration: HttpAnalyticsConfiguration?,
    private val privacyPolicyConsentProvider: () -> PrivacyPolicyConsentInterface?,
) {
    fun createExternalLoggers(activity: Activity, analyticsContextUpdater: AnalyticsContextUpdater): List<LibraryEventLogger> {
        // When there is no analytics config or no external map, there are no external loggers.
        val external = httpAnalyticsConfiguration?.external ?: return emptyList()
        if ("blueconic" !in external.keys || !Dependencies.hasBlueConicAnalytics) return emptyList()
        // Exceptions from create, onCreate or setGlobalAttributes are caught and logged, so the
        // caller only ever gets a list back.
        return try {
            // If create returns null, listOfNotNull turns it into an empty list.
            listOfNotNull(
                BlueConicAnalyticsEventLogger.create(activity, httpAnalyticsConfiguration, privacyPolicyConsentProvider(), analyticsContextUpdater)
                    ?.apply {
                        // The logger gets the activity's onCreate and the extra global attributes
                        // before it is handed to the caller.
                        onCreate(activity)
                        setGlobalAttributes(extraGlobalAttributes)
                    },
            )
        } catch (e: Exception) {
            Log.error("Unable to create BlueConicAnalyticsEventLogger: ${e.localizedMessage}")
            emptyList()
        }
    }
}
