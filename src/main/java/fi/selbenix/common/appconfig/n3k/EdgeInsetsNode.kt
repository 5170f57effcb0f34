package fi.selbenix.common.appconfig.n3k

/**
 * Insets whose sides are expressions; an absent side is 0.
 */
data class EdgeInsetsNode(
    val top: ExpressionTreeNode? = null,
    val left: ExpressionTreeNode? = null,
    val bottom: ExpressionTreeNode? = null,
    val right: ExpressionTreeNode? = null,
)
