/*
 * Formats a date for a macro call. The first argument must evaluate to a Date and the second to a
 * String format, and both are checked in that order before the context's date formatters produce
 * the text. Argument problems throw this object's own Error types, while any failure during
 * formatting is logged and gives a null result.
 */
package fi.selbenix.maggio.library.n3k.macros

import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.maggio.library.n3k.EvaluationContext
import fi.selbenix.maggio.library.n3k.Macro
import fi.selbenix.maggio.library.n3k.evaluate
import java.util.Date

object DateFormat : Macro {
    sealed class Error : Exception() {
        class BadArgumentType(val index: Int, expected: String, actual: String) : DateFormat.Error()
        class BadNumberOfArguments(val count: Int) : DateFormat.Error()
        class MissingArgumentValue(val index: Int) : DateFormat.Error()
    }

    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
        if (args.size != 2) {
            throw DateFormat.Error.BadNumberOfArguments(args.size)
        }

        // A null result is reported as a missing value rather than a type error, so presence is
        // checked before type.
        val date: kotlin.Any = evaluate(args[0], context) ?: throw DateFormat.Error.MissingArgumentValue(0)
        if (date !is Date) {
            throw DateFormat.Error.BadArgumentType(0, Date::class.simpleName ?: "(unnamed type)", date::class.simpleName ?: "(unnamed type)")
        }

        val format: kotlin.Any = evaluate(args[1], context) ?: throw DateFormat.Error.MissingArgumentValue(1)
        if (format !is String) {
            throw DateFormat.Error.BadArgumentType(1, String::class.simpleName ?: "(unnamed type)", format::class.simpleName ?: "(unnamed type)")
        }

        try {
            return context.dateFormatters.formatDate(date, false, format, context)
        } catch (err: Throwable) {
            Log.warn("Error formatting date: $err")
            return null
        }
    }
}
