/*
 * Contract for macros: run receives its arguments as expression nodes rather than values, together
 * with the evaluation context, so each implementation decides how to evaluate them, and it may
 * throw the declared errors.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode

interface Macro {
    @Throws(
        EvaluationError.BadExpressionType::class,
        EvaluationError.EmptyName::class,
        EvaluationError.FontNotFound::class,
        EvaluationError.IncompleteValue::class,
        EvaluationError.MissingValue::class,
        RunError.BadNumberOfArguments::class,
        RunError.MissingRequiredValue::class,
        RunError.ParameterConversionFailure::class,
        RunError.ReturnValueConversionFailure::class
    )
    fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any?
}
