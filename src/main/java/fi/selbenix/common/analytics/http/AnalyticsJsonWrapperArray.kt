package fi.selbenix.common.analytics.http

import com.google.gson.Gson
import com.samskivert.mustache.Mustache

/**
 * The array twin of [AnalyticsJsonWrapper]: `{{list}}` renders the list as JSON, and a section
 * over it iterates its items, each wrapped for JSON output.
 */
class AnalyticsJsonWrapperArray(private val items: Iterable<Any?>) : Iterable<Any?> {
    override fun iterator(): Iterator<Any?> = items.map { item ->
        when (item) {
            null, is Mustache.Lambda, is Boolean -> item
            is Iterable<*> -> AnalyticsJsonWrapperArray(item)
            else -> AnalyticsJsonWrapper(item)
        }
    }.iterator()

    override fun toString(): String = Gson().toJson(items)
}
