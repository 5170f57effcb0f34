// Stand-in for the app's optional BlueConic analytics module (the BlueConic SDK is not served): a
// logger that writes the events it gets to the app's log, and a profile that keeps its values.
package fi.selbenix.blueconicanalytics

import android.app.Activity
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.interfaces.AnalyticsContextUpdater
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface

class BlueConicAnalyticsEventLogger private constructor() : LibraryEventLogger {
    override fun onEvent(event: Event) {
        Log.debug { "BlueConic: ${event.name}" }
    }

    companion object {
        fun create(
            activity: Activity,
            configuration: HttpAnalyticsConfiguration,
            consent: PrivacyPolicyConsentInterface?,
            analyticsContextUpdater: AnalyticsContextUpdater,
        ): BlueConicAnalyticsEventLogger? = BlueConicAnalyticsEventLogger()
    }
}

/** The visitor's profile; the values set are kept for the app's run. */
class BlueConicProfile private constructor() {
    private val values = mutableMapOf<String, String>()

    fun setProfileValue(key: String, value: String) {
        values[key] = value
    }

    companion object {
        fun create(activity: Activity): BlueConicProfile = BlueConicProfile()
    }
}
