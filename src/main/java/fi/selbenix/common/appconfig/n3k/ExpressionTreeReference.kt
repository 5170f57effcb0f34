package fi.selbenix.common.appconfig.n3k

/**
 * A name looked up in the namespace, optionally followed by a chain of specifiers.
 * JSON: {"name": "self", "specifier": <specifier>?}.
 */
data class ExpressionTreeReference(
    val name: String,
    val specifier: ExpressionTreeReferenceSpecifier?,
)
