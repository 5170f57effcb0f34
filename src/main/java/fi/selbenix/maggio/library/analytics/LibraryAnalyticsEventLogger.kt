/*
 * Adapts the shared LibraryEventLogger interface onto the LibraryAnalytics singleton. Each
 * session, attribute, sign-in and event call is forwarded unchanged to the matching
 * LibraryAnalytics method. Callers that hold only the interface therefore act on the same shared
 * analytics state.
 */
package fi.selbenix.maggio.library.analytics

import android.content.Context
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.maggio.library.event.LibraryAnalytics
import org.json.JSONObject

internal object LibraryAnalyticsEventLogger: LibraryEventLogger {
    override fun addExternalAttributes(externalAttributes: Map<String, Any>) {
        LibraryAnalytics.addExternalAttributes(externalAttributes)
    }

    override fun endSession() {
        LibraryAnalytics.endSession()
    }

    /**
     * Does nothing and ignores the context, so no setup has to happen here before the other calls.
     */
    override fun onCreate(context: Context?) {
    }

    override fun onEvent(event: Event) {
        LibraryAnalytics.write(event)
    }

    override fun removeExternalAttribute(externalAttribute: String) {
        LibraryAnalytics.removeExternalAttribute(externalAttribute)
    }

    override fun resumeSession() {
        LibraryAnalytics.resumeSession()
    }

    /**
     * Forwards to setExtraGlobalAttributes, which has a different name from this method; a null
     * value is passed on as it is.
     */
    override fun setGlobalAttributes(globalAttributes: JSONObject?) {
        LibraryAnalytics.setExtraGlobalAttributes(globalAttributes)
    }

    override fun setSignedIn(isSignedIn: Boolean) {
        LibraryAnalytics.setSignedIn(isSignedIn)
    }

    override fun startSession() {
        LibraryAnalytics.startSession()
    }
}
