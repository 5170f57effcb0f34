package fi.selbenix.common.analytics.http

import com.google.gson.Gson
import com.samskivert.mustache.Mustache

public class AnalyticsJsonWrapper(private val obj: Any?) {
    private val gson = Gson()

    /**
     * Lambdas pass through unchanged; a string becomes its JSON-escaped text without the outer
     * quotes, so a"b becomes a\"b.
     */
    private fun toJson(obj: Any?): Any? {
        if (obj == null) {
            return null
        }

        return when {
            obj is Mustache.Lambda -> obj /* We don't handle lambdas in this custom wrapper, we let the mustache library handle them normally */
            obj is String -> gson.toJson(obj).removeSuffix("\"").removePrefix("\"") /* GSON wraps primitives in quotes. Normally this isn't an issue, but java objects will be wrapped in quotes as well and in some cases
             *  they might expect certain objects with specific types (like floats, booleans, etc). In these case removing quotes is needed */
            obj::class.java.isPrimitive -> obj
            else -> gson.toJson(obj)
        }
    }

    /**
     * A null value renders as the text null.
     */
    override fun toString(): String {
        return toJson(obj).toString()
    }

}
