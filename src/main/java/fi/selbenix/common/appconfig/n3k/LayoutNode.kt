package fi.selbenix.common.appconfig.n3k

/**
 * One node of an item layout. At most one of container, text, image, rectangle and video is set
 * and gives the kind of the node; a node with none of them is an empty spacer of its size.
 *
 * width and height default to the width the parent offers and to the content's height. x and y
 * default to the place the parent's child layout gives; their expressions can read
 * self.defaultX / self.defaultY, self.width / self.height, parent.width / parent.height,
 * self.translateX(x) / self.translateY(y) (article coordinates to the parent's) and the nodes
 * placed before them by id. A node whose includeIf is false is left out.
 */
data class LayoutNode(
    val id: String? = null,
    val includeIf: ExpressionTreeNode? = null,
    val x: ExpressionTreeNode? = null,
    val y: ExpressionTreeNode? = null,
    val width: ExpressionTreeNode? = null,
    val height: ExpressionTreeNode? = null,
    val padding: EdgeInsetsNode? = null,
    val backgroundColor: ExpressionTreeNode? = null,
    override val tapTarget: ExpressionTreeNode? = null,
    override val tapTargets: List<ExpressionTreeNode>? = null,
    val container: ContainerContentNode? = null,
    val text: TextNode? = null,
    val image: ImageNode? = null,
    val rectangle: RectangleNode? = null,
    val video: VideoNode? = null,
) : TappableNode
