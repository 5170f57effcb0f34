/*
 * Writable namespace over a mutable map: get and set act on it directly, getValues hands out that
 * same map, and get cannot tell a missing name from a stored null.
 */
package fi.selbenix.maggio.library.n3k

// Namespace, backed by a map
class MutableMapNamespace(private var values: MutableMap<String, Any?>) : EvaluationNamespaceWritable {
    override fun copy(): MutableMapNamespace {
        return MutableMapNamespace(copyMutableMap(values))
    }

    override fun get(name: String): Any? {
        return values[name]
    }

    override fun set(name: String, value: Any?) {
        values[name] = value
    }

    fun getValues(): MutableMap<String, Any?> {
        return values
    }
}
