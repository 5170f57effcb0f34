package fi.selbenix.common.appconfig.n3k

/**
 * A named text style of the spec. The size is an expression (it may use units and the text scale).
 */
data class TextStyleValue(
    val family: String = "system",
    val style: FontStyle = FontStyle.NORMAL,
    val weight: Int = 400,
    val size: ExpressionTreeNode? = null,
    val alignment: TextAlignment? = null,
    val color: ColorVariantsOrReference? = null,
    val extraHeight: Double? = null,
    val letterSpacing: Double? = null,
    val lineHeightMultiplier: Double? = null,
    val lineSpacing: Double? = null,
)
