/*
 * Dispatching this as a media3 analytics event does nothing to the listener; used as a log
 * message, its text comes from StandaloneApp.logMessageLambda().
 */
package fi.selbenix.maggio.library

import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.analytics.AnalyticsListener
import fi.selbenix.common.Log

internal class StandaloneAppLambda21 : ListenerSet.Event<AnalyticsListener>, Log.LogMessage {
    override fun invoke(listener: AnalyticsListener) {
        // No-op event
    }

    override fun message(): String {
        return StandaloneApp.logMessageLambda()
    }
}
