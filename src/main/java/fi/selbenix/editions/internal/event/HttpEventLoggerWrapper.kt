/*
 * Adapts an HttpEventLogger to the EventWriter interface by forwarding each written event to its
 * onEvent method.
 */
package fi.selbenix.editions.internal.event

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.common.analytics.http.HttpEventLogger

@Suppress("IgnoredReturnValue")
internal class HttpEventLoggerWrapper(
    private val eventLogger: HttpEventLogger,
) : EventWriter {
    override fun write(event: Event) {
        eventLogger.onEvent(event)
    }
}
