/*
 * A namespace that can also be written and copied; copyMutableMap copies writable values through
 * copy.
 */
package fi.selbenix.maggio.library.n3k

interface EvaluationNamespaceWritable : EvaluationNamespace {
    fun copy(): EvaluationNamespaceWritable

    operator fun set(name: String, value: Any?)
}
