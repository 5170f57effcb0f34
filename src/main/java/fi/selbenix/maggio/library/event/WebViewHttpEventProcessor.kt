/*
 * Handles function calls made from article web views, given a function name and a JSON parameter
 * string. Only the trigger-analytics name is acted on: an Event is built from the payload and
 * written to LibraryAnalytics, with article parameters added when a publisher id is known. Other
 * names are logged as unsupported, and malformed payloads are logged and dropped.
 */
package fi.selbenix.maggio.library.event

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.IOException
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.news.analytics.libraryEventWithArticleParameters

class WebViewHttpEventProcessor {

    fun processEvent(
        base: String?,
        parameters: String?,
        publisherId: String?,
        contentHash: String?
    ) {
        // A null name gives no event and no log.
        if (base == null) {
            return
        }

        // No need to process anything if it's not intercepted
        if (!shouldInterceptEvent(base)) {
            return
        }

        if (base == RICHIE_TRIGGER_ANALYTICS_EVENT) {
            val event = eventFromParameters(parameters) ?: return
            // With a publisher id, the content hash is passed on even when it is null.
            if (publisherId != null) {
                LibraryAnalytics.write(
                    event.libraryEventWithArticleParameters(
                        publisherId = publisherId,
                        articleContentHash = contentHash
                    )
                )
            } else {
                LibraryAnalytics.write(event)
            }
        } else {
            Log.info("Function not supported: $base")
        }
    }

    private fun shouldInterceptEvent(base: String): Boolean {
        return base == RICHIE_TRIGGER_ANALYTICS_EVENT
    }

    private fun eventFromParameters(parameters: String?): Event? {
        if (parameters == null) {
            return null
        }

        // Only IOException is caught, and Jackson's parse and type-mismatch errors are of that
        // kind, so a JSON array or broken text is logged and dropped.
        val payload = try {
            ObjectMapper().readValue(parameters, HashMap::class.java)
        } catch (e: IOException) {
            Log.info("richie.triggerAnalyticsEvent invoked with wrong data: $parameters")
            return null
        }

        // Payload must contain a name and parameters
        if (!payload.containsKey("payload")) {
            Log.info("richie.triggerAnalyticsEvent invoked with wrong data: $parameters")
            return null
        }

        val payloadObject = payload["payload"] as? Map<*, *>
        if (payloadObject == null || !payloadObject.containsKey("name") || !payloadObject.containsKey("params")) {
            Log.info("richie.triggerAnalyticsEvent invoked with wrong data: $parameters")
            return null
        }

        // Both keys being present is not enough; name must be a string and params a JSON object,
        // or the call is dropped.
        val name = payloadObject["name"] as? String
        val params = payloadObject["params"] as? Map<*, *>
        if (name == null || params == null) {
            Log.info("richie.triggerAnalyticsEvent invoked with wrong data: $parameters")
            return null
        }

        // Non-String keys are skipped, and an empty params object gives a bare event with only its
        // name.
        return params.entries.fold(Event.create(name)) { event, (key, value) ->
            if (key is String) {
                event.withAttribute(key, value)
            } else {
                event
            }
        }
    }
}

private const val RICHIE_TRIGGER_ANALYTICS_EVENT = "richie.triggerAnalyticsEvent"
