/*
 * Hosts implement AnalyticsListener to receive SDK events; each event carries its id, string
 * attributes and the activity it came from, if any.
 */
package fi.selbenix.editions

import android.app.Activity

interface AnalyticsListener {
    fun onAnalyticsEvent(event: AnalyticsEvent)
}

data class AnalyticsEvent(
    val eventId: AnalyticsEventId,
    val attributes: Map<String, String>,
    val activity: Activity?,
)

/**
 * The events the SDK writes; [id] is the name of the written event.
 */
enum class AnalyticsEventId(val id: String) {
    /**
     * The strings in parentheses are the event names written out, so renaming a constant leaves
     * them unchanged.
     */
    EDITION_DOWNLOAD_STARTED("edition_download_started"),
    EDITION_DOWNLOAD_COMPLETED("edition_download_completed"),
    EDITION_DOWNLOAD_FAILED("edition_download_failed"),
    EDITION_DOWNLOAD_CANCELLED("edition_download_cancelled"),
    EDITION_OPENED("edition_opened"),
    EDITION_CLOSED("edition_closed"),
    EDITION_PAGE_VIEW("edition_page_view"),
    EDITION_CROSSWORD_STARTED("edition_crossword_started"),
    EDITION_READER_EVENT("edition_reader_event"),
}
