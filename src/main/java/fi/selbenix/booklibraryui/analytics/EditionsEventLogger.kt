package fi.selbenix.booklibraryui.analytics

import fi.selbenix.ads.AdManager
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Writes the e-edition events of the book library as usage events of the ad manager's analytics,
 * named ["usage", "editions", event id].
 */
class EditionsEventLogger(private val adManager: AdManager) : AnalyticsListener {
    override fun onAnalyticsEvent(event: AnalyticsEvent) {
        val parameters = JSONObject(event.attributes)
        // The ad manager takes events on the main thread only.
        UiThreadExecutor.execute {
            adManager.addUsageAnalyticsEvent(JSONArray().put("editions").put(event.eventId.id), parameters)
        }
    }
}
