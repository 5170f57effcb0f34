/*
 * Keeps the elements of a list for which a predicate expression is true. The first argument is
 * evaluated once to a list, and the second is then evaluated once per element, with that element
 * bound as element in an overlay namespace. Kept elements are returned in their original order,
 * and an empty list returns an empty result without running the predicate.
 */
package fi.selbenix.maggio.library.n3k.macros

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.maggio.library.n3k.EvaluationContext
import fi.selbenix.maggio.library.n3k.Macro
import fi.selbenix.maggio.library.n3k.MapNamespace
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.evaluate

object Filter : Macro {
    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
        if (args.size != 2) {
            throw RunError.BadNumberOfArguments(2, args.size)
        }

        val list = evaluate(args[0], context) ?: throw RunError.MissingRequiredValue(args[0])
        if (list !is List<*>) {
            throw RunError.ParameterConversionFailure(0, list, "List<*>")
        }

        val result = ArrayList<Any?>()
        for (element in list) {
            val elementContext = context.withOverlayNamespace(MapNamespace(mapOf("element" to element)))
            val filterValue = evaluate(args[1], elementContext)
            // A null or non-Boolean predicate result stops the whole call with an error instead of
            // skipping the element.
            val filterResult = filterValue as? Boolean
            if (filterResult == null) {
                throw RunError.ReturnValueConversionFailure(filterValue, Boolean::class.toString())
            }
            if (filterResult) {
                result.add(element)
            }
        }
        return result
    }
}
