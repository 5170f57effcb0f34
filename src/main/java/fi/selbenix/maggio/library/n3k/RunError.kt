/*
 * Defines the failures an expression run can throw, each an exception carrying the offending data.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode

/**
 * Being sealed, a when over RunError can match all four cases without an else.
 */
sealed class RunError : Exception() {
    data class MissingRequiredValue(val expression: ExpressionTreeNode) : RunError()
    data class ReturnValueConversionFailure(val value: Any?, val expectedType: String) : RunError()
    data class BadNumberOfArguments(val expected: Int, val actual: Int) : RunError()
    data class ParameterConversionFailure(
        val index: Int,
        val value: Any?,
        val expectedType: String) : RunError()
}
