/*
 * Script functions that build color values: each run checks the argument count, turns arguments
 * into Color through colorFromAny, and then wraps or rebuilds the result. colorFromAny is the
 * shared converter. It accepts packed RRGGBBAA ints, strings handed to parseColor, Color values
 * and the light side of DisplayColorVariants. Any other value gives null, which callers turn into
 * RunError.ParameterConversionFailure for that argument index.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.common.appconfig.n3k.Color
import fi.selbenix.common.appconfig.n3k.ColorVariants
import fi.selbenix.maggio.library.n3k.AnyFunc
import fi.selbenix.maggio.library.n3k.DisplayColorVariants
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.asDouble
import fi.selbenix.maggio.library.n3k.parseColor

//// MARK: Color

val colorSingleFunc: AnyFunc = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        if (args.size != 1) {
            throw RunError.BadNumberOfArguments(1, args.size)
        }
        // A null argument yields null instead of an error. The two-argument functions below have
        // no such shortcut, so a null there throws a conversion failure.
        val arg0 = args[0] ?: return null
        val color = colorFromAny(arg0) ?: throw RunError.ParameterConversionFailure(0, args[0], Color::class.toString())
        return ColorVariants.single(color)
    }
}

val colorLightDarkFunc: AnyFunc = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        if (args.size != 2) {
            throw RunError.BadNumberOfArguments(2, args.size)
        }
        val arg0 = args[0]
        val light = colorFromAny(arg0) ?: throw RunError.ParameterConversionFailure(0, args[0], Color::class.toString())
        val arg1 = args[1]
        val dark = colorFromAny(arg1) ?: throw RunError.ParameterConversionFailure(1, args[1], Color::class.toString())
        return ColorVariants(light, dark)
    }
}

val colorWithAlphaFunc: AnyFunc = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        if (args.size != 2) {
            throw RunError.BadNumberOfArguments(2, args.size)
        }
        val arg0 = args[0]
        val color = colorFromAny(arg0) ?: throw RunError.ParameterConversionFailure(0, args[0], Color::class.toString())
        val arg1 = args[1]
        val alpha = arg1?.asDouble()
            ?: throw RunError.ParameterConversionFailure(1, args[1], Double::class.toString())
        // Keeps the RGB channels and puts in the converted double as alpha without range checks,
        // so 0.5 on opaque red gives Color(1.0, 0.0, 0.0, 0.5).
        return Color(color.red, color.green, color.blue, alpha)
    }
}

internal fun colorFromAny(value: Any?): Color? {
    if (value == null) {
        return null
    }
    // Only the light value of DisplayColorVariants is read, so its dark value never reaches the
    // result.
    return when (value) {
        is Int -> colorFromInt(value)
        is String -> parseColor(value)
        is Color -> value
        // DisplayColorVariants holds ARGB ints; rotating by a byte gives the RRGGBBAA order read below.
        is DisplayColorVariants -> colorFromInt(Integer.rotateLeft(value.light, 8))
        else -> null
    }
}

/**
 * Reads the int as RRGGBBAA, one byte per channel scaled to 0.0..1.0. For example, 0xFF000080
 * gives red 1.0, green 0.0, blue 0.0 and alpha 128/255, about 0.502.
 */
private fun colorFromInt(value: Int): Color {
    return Color(
        (value shr 24 and 0xFF) / 255.0,
        (value shr 16 and 0xFF) / 255.0,
        (value shr 8 and 0xFF) / 255.0,
        (value and 0xFF) / 255.0,
    )
}
