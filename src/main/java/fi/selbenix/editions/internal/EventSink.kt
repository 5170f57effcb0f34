/*
 * Turns analytics events into AnalyticsEvent objects for the listener.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsEventId
import fi.selbenix.editions.AnalyticsListener

internal class EventSink(private val analyticsListener: AnalyticsListener) : EventWriter {
    override fun write(event: Event) {
        // Events whose name matches no AnalyticsEventId id are dropped silently.
        val eventId = AnalyticsEventId.entries.firstOrNull { it.id == event.name } ?: return
        val attributes = mutableMapOf<String, String>()
        // Attribute values are turned into strings with toString; null attributes give an empty
        // map.
        event.attributes?.forEach { entry ->
            attributes[entry.key] = entry.value.toString()
        }
        analyticsListener.onAnalyticsEvent(AnalyticsEvent(eventId, attributes, event.activity))
    }
}
