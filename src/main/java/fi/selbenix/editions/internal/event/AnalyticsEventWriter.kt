package fi.selbenix.editions.internal.event

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter

/**
 * Writes events through [wrapped]. Page views are held until the next one (or [logPendingEvents])
 * so that, if [sendPageviewDurations] is set, they carry the seconds the page was shown.
 */
internal class AnalyticsEventWriter(
    private val sendPageviewDurations: Boolean,
    private val wrapped: EventWriter,
) : EventWriter {
    private var pendingPageView: Pair<Event, Long>? = null

    @Synchronized
    override fun write(event: Event) {
        if (event.name == PAGE_VIEW) {
            logPendingEvents()
            pendingPageView = event to System.currentTimeMillis()
        } else {
            wrapped.write(event)
        }
    }

    @Synchronized
    fun logPendingEvents() {
        val (event, startedAt) = pendingPageView ?: return
        pendingPageView = null
        if (sendPageviewDurations) {
            event.setAttribute("duration", (System.currentTimeMillis() - startedAt) / 1000)
        }
        wrapped.write(event)
    }

    companion object {
        const val PAGE_VIEW = "edition_page_view"
    }
}
