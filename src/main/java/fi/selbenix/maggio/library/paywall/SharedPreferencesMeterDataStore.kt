/*
 * Keeps meter data maps as JSON strings in legacy shared preferences, one string per key. Only
 * Long, Int and array values are written, and other types are silently dropped. For example,
 * mapOf("count" to 3, "ids" to arrayOf("a", "b")) is saved as {"count":3,"ids":["a","b"]} and read
 * back as Int 3 and Array<String>. Because Android's JSON parser returns Int for numbers in Int
 * range, a stored Long such as 5L comes back as Int 5.
 */
package fi.selbenix.maggio.library.paywall

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.utils.AndroidVersionUtils
import org.json.JSONArray
import org.json.JSONObject

class SharedPreferencesMeterDataStore(context: Context) : MeterDataStore {

	private val prefs = AndroidVersionUtils.legacyPreferences(context)

	override fun get(key: String): Map<String, Any>? {
		// A missing key returns null. After set(key, null) the key is removed, so this returns
		// null as well.
		val serialisedJSON = prefs.getString(key, null) ?: return null
		val jsonObject = JSONObject(serialisedJSON)

		val value = mutableMapOf<String, Any>()
		val iterator = jsonObject.keys()
		while (iterator.hasNext()) {
			val key = iterator.next()
			when (val item = jsonObject[key]) {
				is Long -> {
					value[key] = item
				}
				is Int -> {
					value[key] = item
				}
				is JSONArray -> { // Array items are read as strings
					val listValue = mutableListOf<String>()
					(0..item.length() - 1).forEach {
						listValue.add(item[it] as String)
					}
					value[key] = listValue.toTypedArray()
				}
				else -> Log.warn("Unknown type for value: $item")
			}
		}
		return value
	}

	override fun set(key: String, value: Map<String, Any>?) {
		if (value == null) {
			// Putting a null string is the same as removing the key.
			prefs.edit().putString(key, null).apply()
			return
		}
		val jsonObject = JSONObject()
		for (k in value.keys) {
			when (val item = value[k]) {
				is Long -> {
					jsonObject.put(k, item)
				}
				is Int -> {
					jsonObject.put(k, item)
				}
				is Array<*> -> {
					val jsonArray = JSONArray()
					for (stringItem in item) {
						jsonArray.put(stringItem)
					}
					jsonObject.put(k, jsonArray)
				}
			}
		}
		val serialisedValue = jsonObject.toString()
		// apply() writes asynchronously, but a get made in the same process sees the new value at
		// once.
		prefs.edit().putString(key, serialisedValue).apply()
	}
}
