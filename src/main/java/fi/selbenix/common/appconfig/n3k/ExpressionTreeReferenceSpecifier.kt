package fi.selbenix.common.appconfig.n3k

/**
 * One step of a reference chain: `.name`, `(parameters)` or `[value]`. An optional step gives
 * null instead of an error when its value is missing.
 * JSON: {"name": {"name": "x", "optional": false, "specifier": ...}},
 * {"call": {"parameters": [...], ...}} or {"index": {"value": <node>, ...}}.
 */
sealed class ExpressionTreeReferenceSpecifier {
    abstract val optional: Boolean
    abstract val specifier: ExpressionTreeReferenceSpecifier?

    val isOptional: Boolean
        get() = optional

    data class Name(
        val name: String,
        override val optional: Boolean,
        override val specifier: ExpressionTreeReferenceSpecifier?,
    ) : ExpressionTreeReferenceSpecifier()

    data class Call(
        val parameters: List<ExpressionTreeNode>,
        override val optional: Boolean,
        override val specifier: ExpressionTreeReferenceSpecifier?,
    ) : ExpressionTreeReferenceSpecifier()

    data class Index(
        val value: ExpressionTreeNode,
        override val optional: Boolean,
        override val specifier: ExpressionTreeReferenceSpecifier?,
    ) : ExpressionTreeReferenceSpecifier()
}
