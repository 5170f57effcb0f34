/*
 * Relays analytics calls to a global list of event loggers and an optional list of loggers tied to
 * one activity. Every event, attribute and session call goes through mapFunctionToLoggers, which
 * calls the global loggers first and then the activity ones. Session start, resume and end also
 * notify the session id coordinator before the loggers. configure must run first, and reset clears
 * all state so that configure can run again.
 */
package fi.selbenix.maggio.library.event

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator
import fi.selbenix.maggio.library.analytics.ScreenIdCoordinator
import io.reactivex.Single
import org.json.JSONObject
import java.util.UUID

object LibraryAnalytics : EventWriter {

    const val EXTRA_GLOBAL_ATTRIBUTES = "global_attributes"

    private var eventLoggers: List<LibraryEventLogger>? = null  // set when configure is called
    private var analyticsSessionIdCoordinator: AnalyticsSessionIdCoordinator? = null // set when configure is called
    private var screenIdCoordinator: ScreenIdCoordinator? = null // set when configure is called
    /**
     * Loggers for one activity, kept with that activity's id so removeActivityLoggers can match
     * it.
     */
    private var activityLoggers: Pair<UUID, List<LibraryEventLogger>>? = null

    /**
     * Writes the event once the Single emits; a failed Single is only logged as a warning.
     */
    fun write(single: Single<Event>) {
        single.subscribeBy(
            onSuccess = { event -> this.write(event) },
            onError = { error -> Log.warn("Failed to create event: $error") }
        )
    }

    override fun write(event: Event) {
        // Each write tags the event with a fresh random EventId; an event with a null attributes
        // map gets no id.
        event.attributes?.put("EventId", UUID.randomUUID().toString())

        mapFunctionToLoggers { it.onEvent(event) }
    }

    private fun isEventLoggingConfigured() = eventLoggers != null

    private fun mapFunctionToLoggers(function: (LibraryEventLogger) -> Unit) {
        // When configure has not run, a warning is logged but the activity loggers still receive
        // the call.
        eventLoggers?.forEach { eventLogger -> function(eventLogger) } ?: Log.warn("No event loggers have been set!")
        activityLoggers?.second?.forEach { eventLogger -> function(eventLogger) }
    }

    fun addExternalAttributes(attributes: Map<String, Any>) {
        mapFunctionToLoggers { it.addExternalAttributes(attributes) }
    }

    fun configure(
        loggers: List<LibraryEventLogger>,
        analyticsSessionIdCoordinator: AnalyticsSessionIdCoordinator,
        screenIdCoordinator: ScreenIdCoordinator) {

        // A second call keeps the first loggers and coordinators; reset must come first to
        // reconfigure.
        if (isEventLoggingConfigured()) {
            Log.error("Event logging has already been configured.")
            return
        }

        this.analyticsSessionIdCoordinator = analyticsSessionIdCoordinator
        this.screenIdCoordinator = screenIdCoordinator
        eventLoggers = loggers
    }

    fun endSession() {
        analyticsSessionIdCoordinator?.onEndSession()
        mapFunctionToLoggers { it.endSession() }
    }

    fun removeActivityLoggers(activityId: UUID) {
        // Clears the loggers only when they belong to this activity, so an id from an activity
        // that was already replaced has no effect.
        if (activityLoggers?.first == activityId) {
            activityLoggers = null
        }
    }

    fun removeExternalAttribute(externalAttribute: String) {
        mapFunctionToLoggers { it.removeExternalAttribute(externalAttribute) }
    }

    fun reset() {
        activityLoggers = null
        eventLoggers = null
        analyticsSessionIdCoordinator = null
        screenIdCoordinator = null
    }

    fun resumeSession() {
        analyticsSessionIdCoordinator?.onResumeSession() ?: Log.warn("Use configure before using this class")
        mapFunctionToLoggers { it.resumeSession() }
    }

    fun setActivityLoggers(activityId: UUID, loggers: List<LibraryEventLogger>) {
        // Replaces any earlier activity's loggers, so only one activity's set is held at a time.
        activityLoggers = Pair(activityId, loggers)
    }

    fun setExtraGlobalAttributes(globalAttributes: JSONObject?) {
        mapFunctionToLoggers { it.setGlobalAttributes(globalAttributes) }
    }

    fun setSignedIn(isSignedIn: Boolean) {
        mapFunctionToLoggers { it.setSignedIn(isSignedIn) }
    }

    fun startSession() {
        analyticsSessionIdCoordinator?.onStartSession() ?: Log.warn("Use configure before using this class")
        mapFunctionToLoggers { it.startSession() }
    }
}
