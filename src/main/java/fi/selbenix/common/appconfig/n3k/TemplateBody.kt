/*
 * Holds a template body as exactly one of two variants, an expression tree or a text style
 * template, with accessors that return the matching variant.
 */
package fi.selbenix.common.appconfig.n3k

sealed class TemplateBody {
    data class Expression(val expr: ExpressionTreeNode) : TemplateBody()
    data class TextStyle(val textStyleTemplate: TextStyleTemplate) : TemplateBody()

    /**
     * Each accessor returns null when the body is the other variant, so callers can branch without
     * a when.
     */
    val asExpression: Expression?
        get() = this as? Expression

    val asTextStyle: TextStyle?
        get() = this as? TextStyle
}
