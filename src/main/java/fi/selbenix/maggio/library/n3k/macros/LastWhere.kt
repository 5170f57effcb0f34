/*
 * Finds the last list element that satisfies a predicate and returns it as a namespace, or returns
 * null when no element matches.
 */
package fi.selbenix.maggio.library.n3k.macros

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.maggio.library.n3k.EvaluationContext
import fi.selbenix.maggio.library.n3k.Macro
import fi.selbenix.maggio.library.n3k.MapNamespace
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.asNamespace
import fi.selbenix.maggio.library.n3k.evaluate

object LastWhere : Macro {
    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
        if (args.size != 2) {
            throw RunError.BadNumberOfArguments(2, args.size)
        }

        val originalArg = evaluate(args[0], context) ?: throw RunError.MissingRequiredValue(args[0])
        val list = originalArg as? List<*>
            ?: throw RunError.ParameterConversionFailure(0, originalArg, "List<*>")
        // Every element is converted to a namespace before any predicate runs. A null or
        // unconvertible element therefore fails the call even when a later element would match.
        val listOfElements = list.map {
            it?.asNamespace()
                ?: throw RunError.ParameterConversionFailure(0, originalArg, "List<EvaluationNamespace>")
        }

        // Walking the reversed list makes the first match the last one in list order. For elements
        // a, b, c where only a and b match, c is tested first and b is returned.
        for (item in listOfElements.reversed()) {
            val elementContext = context.withOverlayNamespace(MapNamespace(mapOf("element" to item)))
            val filterValue = evaluate(args[1], elementContext)
            val filterResult = filterValue as? Boolean
                ?: throw RunError.ReturnValueConversionFailure(filterValue, Boolean::class.toString())
            if (filterResult) {
                return item
            }
        }
        return null
    }
}
