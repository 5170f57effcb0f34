/*
 * Fans each event out to every writer in the collection, in iteration order; an empty collection
 * writes nothing.
 */
package fi.selbenix.editions.internal.event

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter

internal class MultiEventWriter(
    private val writers: Collection<EventWriter>,
) : EventWriter {
    override fun write(event: Event) {
        for (writer in writers) {
            writer.write(event)
        }
    }
}
