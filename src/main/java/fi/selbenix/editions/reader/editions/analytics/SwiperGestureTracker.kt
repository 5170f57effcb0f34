/*
 * Holds the most recent page-navigation gesture, starting as None.
 */
package fi.selbenix.editions.reader.editions.analytics

internal data class SwiperGestureTracker(
    var latestPageNavigationGesture: EditionsReaderGesture = EditionsReaderGesture.None,
)
