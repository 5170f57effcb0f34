/*
 * Tracks the last two distinct screen analytics payloads and keeps the previous one attached to
 * LibraryAnalytics as an external attribute. Each navigation moves current into previous. A
 * non-blank previous JSON string is parsed into a map and added; otherwise the attribute is
 * removed.
 */
package fi.selbenix.maggio.library.analytics

import com.fasterxml.jackson.databind.ObjectMapper
import fi.selbenix.maggio.library.event.LibraryAnalytics

class PreviousScreenAnalyticsDataTracker(private val analytics: LibraryAnalytics) {
    private var previousAnalyticsData: String? = null
    private var currentAnalyticsData: String? = null
    var currentSectionFrontAnalyticsData: String? = null

    fun userDidNavigateToScreenWithAnalyticsData(analyticsData: String?) {
        // Repeated navigation to the same non-null data returns early, so previous is not
        // overwritten with a copy of current.
        if (currentAnalyticsData != null && currentAnalyticsData == analyticsData) return

        previousAnalyticsData = currentAnalyticsData
        currentAnalyticsData = analyticsData

        if (previousAnalyticsData != null) {
            val prev = previousAnalyticsData.takeIf { !it.isNullOrBlank() }
            if (prev != null) {
                // Invalid JSON makes Jackson throw here, before any attribute is added.
                val json = ObjectMapper().readValue(prev, HashMap::class.java)
                val extraAttributes = mapOf(PREVIOUS_ANALYTICS_DATA_KEY to json)
                analytics.addExternalAttributes(extraAttributes)
                return
            }
        }

        analytics.removeExternalAttribute(PREVIOUS_ANALYTICS_DATA_KEY)
    }

    companion object {
        private const val PREVIOUS_ANALYTICS_DATA_KEY = "previous_analytics_data"
    }
}
