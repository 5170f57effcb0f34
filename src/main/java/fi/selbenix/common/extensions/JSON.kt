package fi.selbenix.common.extensions

import org.json.JSONArray
import org.json.JSONObject

/**
 * Transforms this JSONArray into List by the specified mapping function applied to each element not null(optional)
 */
inline fun <T> JSONArray.mapNotNull(transform: (Any) -> T?) : List<T> {
    val list = mutableListOf<T>()

    (0 until length()).forEach {
        // Elements whose transform returns null are dropped, so the result may be shorter than the
        // array.
        transform(this[it])?.let { element -> list.add(element) }

    }
    return list
}

/**
 * [optString] provides also [kotlin.String.Companion.EMPTY]
 * if field is missing. Even if that would be acceptable behaviour
 * there is a problem, because it prevents to use `?:` expression
 * to fallback to subject.
 *
 * i.e.
 * ```
 * json.optString(key) ?: subject
 * ```
 * wouldn't behave predictably because of underlying [String.Companion.EMPTY] provided by [optString]
 * so to fix that we provide [optStringOrNull] which solves the problem
 *
 * ```
 * json.optStringOrNull(key) ?: subject
 * ```
 **/
fun JSONObject.optStringOrNull(key: String): String? {
    return this.optString(key).let {
        // Whitespace-only values also map to null, not just missing keys, so `?:` falls back for
        // them too.
        if (it.isBlank())
            null
        else it
    }
}

inline fun <reified T> JSONArray.toList(): List<T> {
    return mutableListOf<T>().apply {
        repeat(this@toList.length()) {
            // The reified cast is checked, so an element not of type T throws ClassCastException.
            // Nested arrays stay JSONArray.
            this.add(this@toList[it] as T)
        }
    }
}

@Suppress("UNCHECKED_CAST")
inline fun <reified T> JSONObject.toMap(): Map<String, T> {
    return mutableMapOf<String, T>().apply {
        // Values keep their org.json types, such as JSONObject or JSONArray, and are not converted
        // recursively.
        keys().forEach { key ->
            this[key] = this@toMap.opt(key) as T
        }
    }
}
