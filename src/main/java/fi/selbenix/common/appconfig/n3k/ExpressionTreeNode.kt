package fi.selbenix.common.appconfig.n3k

/**
 * An expression of the layout spec: a single atom, or a binary operation on two expressions.
 * JSON: {"atom": <atom>} or {"operation": {"op": "+", "p1": <node>, "p2": <node>}}.
 */
sealed class ExpressionTreeNode {
    data class Atom(val atom: ExpressionTreeAtom) : ExpressionTreeNode()
    data class Operation(val op: ExpressionOperator, val p1: ExpressionTreeNode, val p2: ExpressionTreeNode) : ExpressionTreeNode()
}
