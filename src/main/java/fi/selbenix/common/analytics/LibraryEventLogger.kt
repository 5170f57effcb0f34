package fi.selbenix.common.analytics

import android.content.Context
import org.json.JSONObject

/**
 * An analytics backend the app's events are handed to. Only [onEvent] must be implemented.
 */
interface LibraryEventLogger {
    fun onCreate(context: Context?) {}

    fun onEvent(event: Event)

    fun startSession() {}

    fun endSession() {}

    fun resumeSession() {}

    fun setGlobalAttributes(globalAttributes: JSONObject?) {}

    fun addExternalAttributes(externalAttributes: Map<String, Any>) {}

    fun removeExternalAttribute(externalAttribute: String) {}

    fun setSignedIn(isSignedIn: Boolean) {}
}
