package fi.selbenix.common.appconfig.n3k

/**
 * A text style template: each set property overrides the one of the base style.
 */
data class TextStyleTemplate(
    val base: ExpressionTreeNode? = null,
    val alignment: ExpressionTreeNode? = null,
    val size: ExpressionTreeNode? = null,
    val family: ExpressionTreeNode? = null,
    val weight: ExpressionTreeNode? = null,
    val style: ExpressionTreeNode? = null,
    val color: ExpressionTreeNode? = null,
    val extraHeight: Double? = null,
    val letterSpacing: Double? = null,
    val lineHeightMultiplier: Double? = null,
    val lineSpacing: Double? = null,
)
