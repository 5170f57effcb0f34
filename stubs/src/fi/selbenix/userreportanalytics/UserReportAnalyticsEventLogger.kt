// Stand-in for the app's optional UserReport analytics module (not served): a logger that writes
// the events it gets to the app's log, so the app's logger setup runs.
package fi.selbenix.userreportanalytics

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface

class UserReportAnalyticsEventLogger private constructor(private val settings: Map<String, Any>) : LibraryEventLogger {
    override fun onEvent(event: Event) {
        Log.debug { "UserReport ($settings): ${event.name}" }
    }

    companion object {
        /** Null without the "userreport" settings in the analytics configuration. */
        fun create(context: Context, configuration: HttpAnalyticsConfiguration, consent: PrivacyPolicyConsentInterface?): UserReportAnalyticsEventLogger? =
            configuration.external?.get("userreport")?.let { UserReportAnalyticsEventLogger(it) }
    }
}
