package fi.selbenix.common.appconfig.n3k

/**
 * text evaluates to the string shown (a node whose text is null is left out); textStyle to a text
 * style of the spec or of a text style template.
 */
data class TextNode(
    val text: ExpressionTreeNode? = null,
    val textStyle: ExpressionTreeNode? = null,
)
