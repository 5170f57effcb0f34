/*
 * Chooses between two branches using a Boolean condition and evaluates only the branch it picks.
 */
package fi.selbenix.maggio.library.n3k.macros

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.maggio.library.n3k.EvaluationContext
import fi.selbenix.maggio.library.n3k.Macro
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.evaluate

object If : Macro {
    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
        if (args.size != 3) {
            throw RunError.BadNumberOfArguments(3, args.size)
        }

        val condition = evaluate(args[0], context) ?: throw RunError.MissingRequiredValue(args[0])
        if (condition !is Boolean) {
            throw RunError.ParameterConversionFailure(0, condition, Boolean::class.toString())
        }

        // Index 1 is the then-branch and index 2 the else-branch. The branch not chosen is never
        // evaluated, so its errors or missing values cannot affect the result.
        val resultArgIndex = if (condition) 1 else 2
        return evaluate(args[resultArgIndex], context)
    }
}
