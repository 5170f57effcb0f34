// Stand-in for the app's optional Firebase analytics module (the Firebase analytics library is not
// served): a logger that writes the events it gets to the app's log.
package fi.selbenix.firebaseanalytics

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface

class FirebaseAnalyticsEventLogger private constructor() : LibraryEventLogger {
    override fun onEvent(event: Event) {
        Log.debug { "Firebase analytics: ${event.name}" }
    }

    companion object {
        fun create(context: Context, configuration: HttpAnalyticsConfiguration, consent: PrivacyPolicyConsentInterface?): FirebaseAnalyticsEventLogger =
            FirebaseAnalyticsEventLogger()
    }
}
