package fi.selbenix.common.analytics.http

import com.samskivert.mustache.Mustache

/**
 * Lets mustache reach values nested in maps of the source context through dotted keys,
 * and wraps the values it returns for JSON output.
 *
 * - First trying to find in top level
 * - Then trying to split 'key' argument, looking up in input context as dict, or returning wrapped object
 *
 * Note that values put into this map are not seen by the forwarded "get" & "contains" calls.
 */
class JsonificatorContext(private val sourceContext: Map<String,Any?>) : HashMap<String,Any?>() {
    /**
     * Size is fixed from sourceContext at construction. Entries put into this map do not change
     * it.
     */
    override val size: Int = sourceContext.size

    /**
     * In a dotted key, every component before the last must hold a Map. The last only needs to be
     * present, even with a null value.
     */
    override fun containsKey(key: String): Boolean {
        if (sourceContext.containsKey(key)) return true

        val split = key.split(".")

        var iterCtx: Map<String, Any?>? = sourceContext

        for ((index, component) in split.withIndex()) {
            val next = iterCtx!!.containsKey(component)
            if (!next) return false

            if (index != split.lastIndex) {
                if (iterCtx[component] !is Map<*, *>)
                    return false

                @Suppress("UNCHECKED_CAST")
                iterCtx = iterCtx[component] as? Map<String, Any?>
            }
        }

        return true
    }

    override fun get(key: String): Any? {
        val topLevel = sourceContext[key]
        // A non-null top-level entry wins even when the key contains dots. A null one falls
        // through to the dotted lookup.
        if (topLevel != null) return wrapValue(topLevel)

        val split = key.split(".")

        var iterCtx: Map<String, Any?>? = sourceContext
        var value: Any? = null

        // Because a non-map value does not advance the lookup, {"a":1,"b":2} with key "a.b"
        // returns wrapped 2.
        for (component in split) {
            if (iterCtx == null) return null
            value = iterCtx[component]

            // A non-map value leaves the lookup in the current map
            if (value is Map<*, *>) {
                @Suppress("UNCHECKED_CAST")
                iterCtx = value as? Map<String, Any?>
            }
        }

        return wrapValue(value)
    }

    override fun getOrDefault(key: String, defaultValue: Any?): Any? {
        return super.getOrDefault(key, defaultValue)
    }

    override fun remove(key: String): Any? {
        return super.remove(key)
    }

    override fun remove(key: String, value: Any?): Boolean {
        return super.remove(key, value)
    }

    override fun containsValue(value: Any?): Boolean {
        return sourceContext.containsValue(value)
    }

    override fun isEmpty(): Boolean {
        return sourceContext.isEmpty()
    }

    /**
     * Lambdas and Booleans stay unwrapped. Iterables get the array wrapper, and everything else,
     * including nested maps, gets AnalyticsJsonWrapper.
     */
    private fun wrapValue(value: Any?): Any? {
        if (value == null)
            return null

        if (value is Mustache.Lambda)
            return value

        if (value is Boolean)
            return value

        if (value is Iterable<*>)
            return AnalyticsJsonWrapperArray(value as Iterable<Any?>)

        return AnalyticsJsonWrapper(value)
    }
}
