// Stand-in for the app's optional Parse.ly analytics module (not served): a logger that writes the
// events it gets to the app's log.
package fi.selbenix.parsely

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration

class ParselyEventLogger private constructor(private val settings: Map<String, Any>) : LibraryEventLogger {
    override fun onEvent(event: Event) {
        Log.debug { "Parse.ly ($settings): ${event.name}" }
    }

    companion object {
        /** Null without the "parsely" settings in the analytics configuration. */
        fun create(context: Context, configuration: HttpAnalyticsConfiguration): ParselyEventLogger? =
            configuration.external?.get("parsely")?.let { ParselyEventLogger(it) }
    }
}
