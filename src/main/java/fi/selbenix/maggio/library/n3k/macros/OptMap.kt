/*
 * A macro that evaluates its second argument only when the first is non-null, naming that value
 * element.
 */
package fi.selbenix.maggio.library.n3k.macros

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.maggio.library.n3k.EvaluationContext
import fi.selbenix.maggio.library.n3k.Macro
import fi.selbenix.maggio.library.n3k.MapNamespace
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.evaluate

/**
 * optMap(value, expression): null when value is null, else expression evaluated with the value as
 * "element".
 */
object OptMap : Macro {
    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
        if (args.size != 2) {
            throw RunError.BadNumberOfArguments(2, args.size)
        }
        // As a macro, it leaves the second expression unevaluated for a null value, so its errors
        // are never reached.
        val value = evaluate(args[0], context) ?: return null
        // element is laid over the caller's names and hides any outer element for this evaluation
        // only.
        return evaluate(args[1], context.withOverlayNamespace(MapNamespace(mapOf("element" to value))))
    }
}
