/*
 * Adapters that turn plain Kotlin functions into AnyFunc values for the evaluator. Each adapter
 * checks the exact argument count and converts the arguments in order. It throws
 * RunError.ParameterConversionFailure with the failing index as soon as a conversion yields null,
 * so the wrapped function only sees non-null values. The three single-argument wrap helpers return
 * null for a null argument without calling the wrapped function.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.maggio.library.n3k.AnyFunc
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.asDouble

// MARK: Helper types

internal inline fun <reified In0, Out> makeFunc1(
    noinline f: (In0) -> Out, noinline convert0: (Any?) -> In0?
): AnyFunc = object : AnyFunc {
    // In0 is reified so the error can name the expected type. A null argument is still passed to
    // convert0, which decides whether it becomes a value.
    override fun run(args: List<Any?>): Any? {
        if (args.size != 1) {
            throw RunError.BadNumberOfArguments(1, args.size)
        }
        val conv0 = convert0(args[0])
            ?: throw RunError.ParameterConversionFailure(0, args[0], In0::class.toString())
        return f(conv0)
    }
}

internal inline fun <reified In0, reified In1, Out> makeFunc2(
    noinline f: (In0, In1) -> Out, noinline convert0: (Any?) -> In0?, noinline convert1: (Any?) -> In1?
): AnyFunc = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        if (args.size != 2) {
            throw RunError.BadNumberOfArguments(2, args.size)
        }
        val conv0 = convert0(args[0])
            ?: throw RunError.ParameterConversionFailure(0, args[0], In0::class.toString())
        val conv1 = convert1(args[1])
            ?: throw RunError.ParameterConversionFailure(1, args[1], In1::class.toString())
        return f(conv0, conv1)
    }
}

/**
 * An Int passes through unchanged. Any other value goes through asDouble and is truncated toward
 * zero, so 3.9 gives 3 and -2.7 gives -2. Null, or a value asDouble rejects, gives null.
 */
internal fun numberAsInt(num: Any?): Int? {
    return (num as? Int) ?: num?.asDouble()?.toInt()
}

internal fun wrapDoubleDoubleDoubleFunc2(
    f: (Double, Double) -> Any
) = object : AnyFunc {
    override fun run(args: List<Any?>): Any {
        if (args.size != 2) {
            throw RunError.BadNumberOfArguments(2, args.size)
        }
        // Unlike the one-argument helpers, a null argument here is a conversion failure rather
        // than a null result.
        val conv0 = args[0]?.asDouble()
            ?: throw RunError.ParameterConversionFailure(0, args[0], Double::class.toString())
        val conv1 = args[1]?.asDouble()
            ?: throw RunError.ParameterConversionFailure(1, args[1], Double::class.toString())
        return f(conv0, conv1)
    }
}

internal fun wrapDoubleDoubleFunc1(
    f: (Double) -> Any
) = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        if (args.size != 1) {
            throw RunError.BadNumberOfArguments(1, args.size)
        }
        args[0] ?: return null
        val conv0 = args[0]?.asDouble()
            ?: throw RunError.ParameterConversionFailure(0, args[0], Double::class.toString())
        return f(conv0)
    }
}

internal fun wrapIntBoolFunc1(
    f: (Int) -> Any
) = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        if (args.size != 1) {
            throw RunError.BadNumberOfArguments(1, args.size)
        }
        args[0] ?: return null
        // Only a real Int is accepted, so a Double such as 2.0 fails here even though numberAsInt
        // would convert it.
        val conv0 = args[0] as? Int
            ?: throw RunError.ParameterConversionFailure(0, args[0], Int::class.toString())
        return f(conv0)
    }
}

internal fun wrapStringStringFunc1(
    f: (String) -> Any
) = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        if (args.size != 1) {
            throw RunError.BadNumberOfArguments(1, args.size)
        }
        args[0] ?: return null
        val conv0 = args[0] as? String
            ?: throw RunError.ParameterConversionFailure(0, args[0], String::class.toString())
        return f(conv0)
    }
}
