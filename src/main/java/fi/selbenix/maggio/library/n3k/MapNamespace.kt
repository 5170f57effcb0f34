package fi.selbenix.maggio.library.n3k

/**
 * Read-only namespace over a map.
 */
class MapNamespace(val values: Map<String, Any?> = emptyMap()) : EvaluationNamespace {
    override fun get(name: String): Any? = values[name]
}

object EmptyNamespace : EvaluationNamespace {
    override fun get(name: String): Any? = null
}

/**
 * Names of overlay hide the same names of base.
 */
class ReadOnlySplitNamespace(
    val base: EvaluationNamespace,
    val overlay: EvaluationNamespace,
) : EvaluationNamespace {
    override fun get(name: String): Any? = overlay[name] ?: base[name]
}

/**
 * Copies a map of namespace values; writable namespaces and mutable maps inside it are copied
 * too, so writes to the copy don't show in the original.
 */
fun copyMutableMap(map: MutableMap<String, Any?>): MutableMap<String, Any?> =
    map.mapValuesTo(mutableMapOf()) { (_, value) ->
        @Suppress("UNCHECKED_CAST")
        when (value) {
            is EvaluationNamespaceWritable -> value.copy()
            is MutableMap<*, *> -> copyMutableMap(value as MutableMap<String, Any?>)
            else -> value
        }
    }

@JvmName("copyMutableMapExtension")
fun MutableMap<String, Any?>.copyMutableMap(): MutableMap<String, Any?> = copyMutableMap(this)

/**
 * Turns names with dots ("brand.accent") into nested maps, so that expressions reach them as
 * paths (brand.accent) and color references (["brand", "accent"]) find them.
 */
fun makeNamespaceMapWithStringListToAny(values: Map<String, Any?>): Map<String, Any?> {
    val root = mutableMapOf<String, Any?>()
    entries@ for ((name, value) in values) {
        val path = name.split(".")
        var map = root
        for (part in path.dropLast(1)) {
            @Suppress("UNCHECKED_CAST")
            map = map.getOrPut(part) { mutableMapOf<String, Any?>() } as? MutableMap<String, Any?> ?: continue@entries
        }
        map[path.last()] = value
    }
    return root
}
