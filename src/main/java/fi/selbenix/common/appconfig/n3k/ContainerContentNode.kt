package fi.selbenix.common.appconfig.n3k

/**
 * Holds child layout nodes in the order they appear in the JSON array, and how the container
 * places and draws them.
 */
data class ContainerContentNode(
    val content: List<LayoutNode> = emptyList(),
    val childLayout: ChildLayout = ChildLayout.LINEAR_VERTICAL,
    val spacing: ExpressionTreeNode? = null,
    val anchor: String? = null,
    val borderColor: ExpressionTreeNode? = null,
    val borderWidth: ExpressionTreeNode? = null,
    val cornerRadius: ExpressionTreeNode? = null,
    val shadowRadius: ExpressionTreeNode? = null,
    val scrollBackground: ExpressionTreeNode? = null,
    val rowScrollEnabled: Boolean = false,
)
