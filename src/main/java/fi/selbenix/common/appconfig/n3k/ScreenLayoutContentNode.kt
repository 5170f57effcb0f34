package fi.selbenix.common.appconfig.n3k

/**
 * rootWidth narrows and centers the content; columns splits it into columns (at most two).
 */
data class ScreenLayoutContentNode(
    val rootWidth: Double? = null,
    val backgroundColor: ExpressionTreeNode? = null,
    val columns: Columns? = null,
) {
    data class Columns(
        val width: ExpressionTreeNode,
        val separator: ExpressionTreeNode,
        val sides: ExpressionTreeNode,
    )
}
