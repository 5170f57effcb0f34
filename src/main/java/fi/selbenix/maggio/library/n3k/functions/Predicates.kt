/*
 * Expression functions for emptiness, null checks and rounding; each one takes exactly one
 * argument and otherwise throws BadNumberOfArguments.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.maggio.library.n3k.AnyFunc
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.asDouble
import kotlin.math.roundToLong

/**
 * True for null, an empty string, list or map.
 */
val isEmptyFunc: AnyFunc = AnyFunc { args ->
    if (args.size != 1) throw RunError.BadNumberOfArguments(1, args.size)
    // Null counts as empty; a value that is not null, a string, a collection or a map throws.
    when (val arg0 = args[0]) {
        null -> true
        is String -> arg0.isEmpty()
        is Collection<*> -> arg0.isEmpty()
        is Map<*, *> -> arg0.isEmpty()
        else -> throw RunError.ParameterConversionFailure(0, arg0, "String or List")
    }
}

val isNilFunc: AnyFunc = AnyFunc { args ->
    if (args.size != 1) throw RunError.BadNumberOfArguments(1, args.size)
    // Only null is true; an empty string or list gives false.
    args[0] == null
}

/**
 * Rounds half away from zero; null passes through.
 */
val roundFunc: AnyFunc = AnyFunc { args ->
    if (args.size != 1) throw RunError.BadNumberOfArguments(1, args.size)
    args[0]?.let { arg0 ->
        val value = arg0.asDouble() ?: throw RunError.ParameterConversionFailure(0, arg0, Double::class.toString())
        // roundToLong breaks ties upward, so negatives are rounded by their magnitude and negated:
        // -2.5 gives -3, and 2.5 gives 3.
        if (value < 0) -((-value).roundToLong().toDouble()) else value.roundToLong().toDouble()
    }
}
