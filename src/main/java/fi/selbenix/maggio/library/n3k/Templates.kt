/*
 * Turns a layout specification's named templates into macros and runs expression macros. Templates
 * builds its name-to-macro map once, at construction. Each template becomes an ExpressionMacro or
 * a TextStyleMacro, chosen by its body kind. An ExpressionMacro evaluates its arguments in the
 * caller's context and evaluates its body with them bound.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.Template
import fi.selbenix.common.appconfig.n3k.TemplateBody
import fi.selbenix.common.appconfig.n3k.TextAlignment

/**
 * Built on first access; maps the alignment words to TextAlignment values so they can be looked up
 * by name.
 */
internal val textAlignmentsNamespace by lazy {
    MapNamespace(
        mapOf(
            "left" to TextAlignment.LEFT,
            "right" to TextAlignment.RIGHT,
            "center" to TextAlignment.CENTER,
            "justified" to TextAlignment.JUSTIFIED,
        ),
    )
}

private fun Template.makeMacro(): Macro {
    return when (val body = this.body) {
        is TemplateBody.Expression -> ExpressionMacro(body.expr, this.parameters)
        is TemplateBody.TextStyle -> TextStyleMacro(body.textStyleTemplate, this.parameters)
    }
}

/**
 * Maps are read in list order, so a name repeated in a later map replaces the earlier macro.
 */
internal fun makeMacrosDict(specTemplates: List<Map<String, Template>>): Map<String, Any> {
    val macros = mutableMapOf<String, Any>()
    for (templateDict in specTemplates) {
        for ((key, template) in templateDict) {
            macros[key] = template.makeMacro()
        }
    }

    return macros
}

/**
 * The spec's templates as macros, by name.
 */
class Templates(layoutSpec: LayoutSpecification) {
    val macros: Map<String, Any> = makeMacrosDict(layoutSpec.templates)
}

/**
 * A template whose body is an expression: the arguments, evaluated in the caller's context, are
 * bound to the parameter names.
 */
internal data class ExpressionMacro(
    val expr: ExpressionTreeNode,
    val parameters: List<String>,
) : Macro {
    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
        // Arity must match exactly: two parameters given three arguments throws
        // BadNumberOfArguments(2, 3).
        if (args.size != parameters.size) {
            throw RunError.BadNumberOfArguments(parameters.size, args.size)
        }
        // Each argument is evaluated once, eagerly, before the body runs, and zip pairs it with a
        // parameter name by position.
        val params = MapNamespace(parameters.zip(args.map { evaluate(it, context) }).toMap())
        // The body is evaluated in the caller's context with the parameter namespace overlaid.
        return evaluate(expr, context.withOverlayNamespace(params))
    }
}
