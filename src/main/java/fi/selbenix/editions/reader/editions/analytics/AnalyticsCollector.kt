/*
 * Sends one analytics event for each reader action. Every event carries the edition id, plus
 * attributes given as key-value pairs. When no writer is given, events are built and then dropped.
 */
package fi.selbenix.editions.reader.editions.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.editions.reader.editions.LegacyEdition
import fi.selbenix.editions.reader.editions.Page

/**
 * Turns what the reader does into analytics events for [writer].
 */
class AnalyticsCollector(private val edition: LegacyEdition, private val writer: EventWriter?) {
    private fun write(name: String, vararg attributes: Pair<String, Any?>) {
        val event = Event.create(name).withAttribute("edition_id", edition.id.toString())
        attributes.forEach { (key, value) -> event.setAttribute(key, value) }
        writer?.write(event)
    }

    /**
     * This is a function-typed property so that it can be passed as a callback without a wrapper;
     * it reports the page number only.
     */
    val didStartFillingCrossword: (Page) -> Unit = { page ->
        write("edition_crossword_started", "page" to page.pageNumber)
    }

    fun pageViewed(page: Page) = write("edition_page_view", "page" to page.pageNumber, "page_id" to page.analyticsId)

    /**
     * The event is recorded by its toString form under "event".
     */
    fun readerEvent(event: EditionsReaderEvent) = write("edition_reader_event", "event" to event.toString())
}
