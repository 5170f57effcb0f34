/*
 * Persists one map of entitlements analytics data in private SharedPreferences as a single JSON
 * string. The getter parses that string back, and the setter either writes the map or removes the
 * entry. Gson failures are logged and give null or no write instead of throwing.
 */
package fi.selbenix.maggio.library.entitlements

import android.content.Context
import com.google.gson.Gson
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.editAndApply

class EntitlementsAnalyticsDataStore(
    context: Context,
    private val gson: Gson
) {
    private val prefs = context.getSharedPreferences("entitlements_analytics_data", Context.MODE_PRIVATE)

    /**
     * Wrapping the map gives Gson a concrete class to parse into, but untyped map values come back
     * as Gson's default types, such as numbers read as Double.
     */
    data class SerializedAnalyticsData(val data: Map<*, *>)

    var analyticsData: Map<*, *>?
        get() =
            (prefs.getString("analytics_data", null)
                ?.runCatching<String, SerializedAnalyticsData?> { gson.fromJson(this, SerializedAnalyticsData::class.java) }
                ?.onFailure { Log.warn(it) }
                ?.getOrNull()?.data)
        set(value) {
            // Null removes the stored entry instead of storing a JSON null.
            if (value != null) {
                val serializedData = runCatching { gson.toJson(SerializedAnalyticsData(value)) }
                    .onFailure { Log.warn(it) }
                    .getOrNull()
                // If serialization failed, the value stored earlier is left in place.
                if (serializedData != null) {
                    prefs.editAndApply {
                        putString("analytics_data", serializedData)
                    }
                }
            } else {
                prefs.editAndApply {
                    remove("analytics_data")
                }
            }
        }
}
