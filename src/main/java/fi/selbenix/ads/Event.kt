package fi.selbenix.ads

import org.json.JSONException
import org.json.JSONObject

/**
 * An ad analytics event: the event JSON (`name`, `parameters`) with its `timestamp` in
 * milliseconds since the epoch.
 */
class Event private constructor(val json: JSONObject) {
    val timestamp: Long get() = json.getLong("timestamp")

    override fun toString(): String = json.toString()

    companion object {
        @JvmStatic
        @Throws(JSONException::class)
        fun createEventWithCurrentTimestamp(event: JSONObject): Event =
            Event(JSONObject(event.toString()).put("timestamp", System.currentTimeMillis()))

        @JvmStatic
        @Throws(JSONException::class)
        fun fromJson(json: String): Event = Event(JSONObject(json))
    }
}
