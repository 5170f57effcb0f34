package fi.selbenix.maggio.library.n3k

/**
 * Names visible to expressions; an unknown name gives null.
 */
interface EvaluationNamespace {
    operator fun get(name: String): Any?
}

/**
 * Follows a path of names through nested namespaces (or string-keyed maps); null when a step is
 * missing.
 */
fun EvaluationNamespace.value(path: List<String>): Any? {
    var current: Any? = this
    for (name in path) {
        current = current?.let { asNamespace(it) }?.get(name) ?: return null
    }
    return current
}
