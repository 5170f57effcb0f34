/*
 * Implements AnalyticsListener with an empty handler that discards every event it receives.
 */
package fi.selbenix.editions.internal.event

import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsListener

class DummyListener : AnalyticsListener {
    override fun onAnalyticsEvent(event: AnalyticsEvent) {
    }
}
