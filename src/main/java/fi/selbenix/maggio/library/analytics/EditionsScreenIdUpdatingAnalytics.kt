package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsEventId
import fi.selbenix.editions.AnalyticsListener
import fi.selbenix.maggio.library.Provider
import java.util.UUID

/**
 * Writes the editions SDK's analytics events to the app's analytics. Each page view is a screen
 * of its own, so it gets a new "ScreenId", as the app's screens do. Each edition opened counts as
 * one read for the review prompt.
 */
class EditionsScreenIdUpdatingAnalytics(private val logger: LibraryEventLogger) : AnalyticsListener {
    override fun onAnalyticsEvent(event: AnalyticsEvent) {
        if (event.eventId == AnalyticsEventId.EDITION_PAGE_VIEW) {
            logger.addExternalAttributes(mapOf("ScreenId" to UUID.randomUUID().toString(), "ScreenName" to event.eventId.id))
        }
        if (event.eventId == AnalyticsEventId.EDITION_OPENED) {
            Provider.async?.reviewPromptManager?.tracker?.onIssueRead()
        }
        val appEvent = Event.create(event.eventId.id, event.activity)
        event.attributes.forEach { (key, value) -> appEvent.setAttribute(key, value) }
        logger.onEvent(appEvent)
    }
}
