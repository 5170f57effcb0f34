package fi.selbenix.maggio.library.analytics

import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.ui.ScreenTracker
import java.util.UUID

/**
 * Gives the analytics events of each screen the user sees a "ScreenId" (and the screen's name), so
 * events can be grouped by screen view.
 */
class ScreenIdCoordinator : ScreenTracker.Listener {
    var screenId: String? = null
        private set

    override fun onScreenChanged(screenName: String) {
        val id = UUID.randomUUID().toString()
        screenId = id
        LibraryAnalytics.addExternalAttributes(mapOf("ScreenId" to id, "ScreenName" to screenName))
    }
}
