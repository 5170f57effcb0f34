/*
 * Groups the failures that expression evaluation can raise into one sealed exception hierarchy, so
 * a when over it can cover every case exhaustively; most cases carry the node, reference, type
 * names or values involved.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionOperator
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.ExpressionTreeReference
import fi.selbenix.common.appconfig.n3k.ExpressionTreeReferenceSpecifier
import fi.selbenix.common.appconfig.n3k.FontStyle

public sealed class EvaluationError : Exception() {
    public data class BadExpressionType(
        val expression: ExpressionTreeNode,
        val expected: String,
        val actual: String
    ) : EvaluationError()

    public data class BadType(val expected: String, val actual: String) : EvaluationError()

    /**
     * A singleton, since it carries no data.
     */
    public object EmptyName : EvaluationError()

    public data class FontNotFound(val familyName: String, val style: FontStyle, val weight: Int) :
        EvaluationError()

    public data class IncompleteValue(val type: Any, val field: String) : EvaluationError()

    /**
     * Overrides the data-class toString to report only the index and size, e.g. "Index 5 out of
     * bounds on indexable of size 3", rather than the list contents.
     */
    public data class IndexOutOfBounds(val indexable: List<Any>, val index: Int) : EvaluationError() {
        override fun toString(): String =
            "Index $index out of bounds on indexable of size ${indexable.size}"
    }

    /**
     * Holds the operator together with both of its operands, typed Any, that could not be
     * combined.
     */
    public data class InvalidOperation(
        val operator: ExpressionOperator,
        val param1: Any,
        val param2: Any
    ) : EvaluationError()

    public data class MissingReferenceValue(
        val reference: ExpressionTreeReference
    ) : EvaluationError()

    public data class MissingSpecifierValue(
        val specifier: ExpressionTreeReferenceSpecifier
    ) : EvaluationError()

    public data class MissingValue(val node: ExpressionTreeNode) : EvaluationError()
}
