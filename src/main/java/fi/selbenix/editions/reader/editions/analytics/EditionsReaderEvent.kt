/*
 * Models the reader's analytics events as a sealed set of subtypes, so a `when` over
 * EditionsReaderEvent can cover every case without an else branch. Most events carry the
 * orientation, and the page, spread and grid navigation events also carry the gesture that caused
 * them.
 */
package fi.selbenix.editions.reader.editions.analytics

import fi.selbenix.editions.reader.editions.EditionsLink

sealed class EditionsReaderEvent {
    data class DidOpenTOCList(val orientation: EditionsReaderOrientation) : EditionsReaderEvent()
    data class DidCloseTOCList(val orientation: EditionsReaderOrientation) : EditionsReaderEvent()
    /**
     * Only this event has a nullable contentPageIndex, so a page event can be built without one,
     * unlike the spread and crossword events.
     */
    data class DidNavigateToPage(
        val pageIndex: Int,
        val contentPageIndex: Int?,
        val gesture: EditionsReaderGesture,
        val orientation: EditionsReaderOrientation,
    ) : EditionsReaderEvent()
    /**
     * A spread is identified by its left page alone.
     */
    data class DidNavigateToSpread(
        val leftPageIndex: Int,
        val leftContentPageIndex: Int,
        val gesture: EditionsReaderGesture,
        val orientation: EditionsReaderOrientation,
    ) : EditionsReaderEvent()
    data class DidNavigateToGridView(
        val gesture: EditionsReaderGesture,
        val orientation: EditionsReaderOrientation,
    ) : EditionsReaderEvent()
    data class DidRotateToOrientation(val orientation: EditionsReaderOrientation) : EditionsReaderEvent()
    /**
     * Events without a payload are single instances with no fields.
     */
    data object DidNavigateFromPageGridView : EditionsReaderEvent()
    data object HtmlOverlayEvent : EditionsReaderEvent()
    data class DidOpenLink(val link: EditionsLink) : EditionsReaderEvent()
    data class DidStartFillingCrossword(
        val pageIndex: Int,
        val contentPageIndex: Int,
        val orientation: EditionsReaderOrientation,
    ) : EditionsReaderEvent()
}
