package fi.selbenix.ads

import fi.selbenix.common.KeyValueStore
import fi.selbenix.common.Log
import org.json.JSONObject

/**
 * Carries out the commands that MRAID pages send to the app beyond the page's own listener:
 * - `analyticsEvent` `{"name": [...], "parameters": {...}}`: an ad analytics event;
 * - `setGlobalParam` `{"key", "value", "maxAge"}` / `getGlobalParam` `{"key"}` → `{"value"}`: the
 *   persisted global parameters the slot ad selector also sees;
 * - `nativeRequest`: an HTTP request through [MraidNativeRequest].
 */
class RichieMraidEventProcessor(
    private val analyticsUploader: AnalyticsUploader?,
    private val globalParameters: KeyValueStore,
    private val nativeRequest: MraidNativeRequest,
) {
    /**
     * Returns false for an unknown command. [reply] gets the answer of commands that have one.
     */
    fun process(command: String, arguments: JSONObject, reply: (JSONObject) -> Unit): Boolean {
        when (command) {
            "analyticsEvent" -> {
                val uploader = analyticsUploader ?: return false
                try {
                    uploader.addAnalyticsEvent(Event.createEventWithCurrentTimestamp(arguments))
                } catch (e: Exception) {
                    Log.warn(e)
                }
            }
            "setGlobalParam" -> if (arguments.has("maxAge")) {
                globalParameters.set(arguments.getString("key"), arguments.getString("value"), arguments.getInt("maxAge"))
            } else {
                globalParameters.set(arguments.getString("key"), arguments.getString("value"))
            }
            "getGlobalParam" ->
                reply(JSONObject().put("value", globalParameters.get(arguments.getString("key")) ?: JSONObject.NULL))
            "nativeRequest" -> nativeRequest.perform(arguments, reply)
            else -> return false
        }
        return true
    }
}
