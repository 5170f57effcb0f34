/*
 * Builds one-argument functions that move a coordinate into a frame whose origin is a given
 * LayoutPoint, by subtracting its x or y. A null argument passes through as null. A wrong argument
 * count, or a value that asDouble cannot convert, throws a RunError. The extension forms call the
 * plain builders with the receiver as the base.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.n3k.RunError.BadNumberOfArguments
import fi.selbenix.maggio.library.n3k.RunError.ParameterConversionFailure

fun makeTranslateX(base: LayoutPoint): AnyFunc {
    return AnyFunc { args ->
        if (args.size != 1) throw BadNumberOfArguments(1, args.size)
        val x0 = args[0]
        if (x0 == null) {
            null
        } else {
            val x = x0.asDouble() ?: throw ParameterConversionFailure(0, args[0], Double::class.toString())

            // For example, with base.x = 10.0, an argument of 25 yields 15.0.
            x - base.x
        }
    }
}

@JvmName("makeTranslateXExtension")
fun LayoutPoint.makeTranslateX(): AnyFunc = makeTranslateX(this)

@JvmName("makeTranslateYExtension")
fun LayoutPoint.makeTranslateY(): AnyFunc = makeTranslateY(this)

fun makeTranslateY(base: LayoutPoint): AnyFunc {
    return AnyFunc { args ->
        if (args.size != 1) throw BadNumberOfArguments(1, args.size)
        val y0 = args[0]
        if (y0 == null) {
            null
        } else {
            val y = y0.asDouble() ?: throw ParameterConversionFailure(0, args[0], Double::class.toString())

            y - base.y
        }
    }
}
