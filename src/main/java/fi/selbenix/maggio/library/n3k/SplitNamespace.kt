/*
 * Layers writable local values over a base namespace. Writes go only to the local map, and reads
 * fall back to the base namespace when the local lookup gives null.
 */
package fi.selbenix.maggio.library.n3k

internal class SplitNamespace(
    val constants: EvaluationNamespace,
    localValues: Map<String, Any?> = emptyMap(),
) : EvaluationNamespaceWritable {
    private var localValues: MutableMap<String, Any?> = localValues.toMutableMap()

    override fun copy(): SplitNamespace {
        val setCopy = localValues.copyMutableMap()

        // A read-only namespace can't be copied, so it is shared as is.
        val constantsCopy = (constants as? EvaluationNamespaceWritable)?.copy() ?: constants

        return SplitNamespace(constantsCopy, setCopy)
    }

    fun putAll(map: Map<String, Any?>) {
        localValues.putAll(map)
    }

    override fun set(
        name: String,
        value: Any?,
    ) {
        localValues[name] = value
    }

    override fun get(name: String): Any? {
        // A name stored locally with a null value counts as unset, so the lookup falls through to
        // constants.
        return localValues[name] ?: constants[name]
    }

    /**
     * Returns the live local map under a read-only type, not a snapshot, so later set or putAll
     * calls show through it.
     */
    val allLocalValues: Map<String, Any?>
        get() = localValues
}
