/*
 * Builds the table of names that expressions can look up: fixed color values, booleans, platform
 * and version values, macro objects and function objects. makeStandardFunctions wraps the map from
 * makeStandardFunctionsMap in a MapNamespace. The environment supplies the value stored under
 * isSignedIn and the locale used by lowercase and uppercase. Each inline function object checks
 * its argument count first, then its argument types, and throws RunError when either check fails.
 * Each inline single-argument function returns null for a null argument rather than failing.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.n3k.functions.areSameDay
import fi.selbenix.maggio.library.n3k.functions.colorLightDarkFunc
import fi.selbenix.maggio.library.n3k.functions.colorSingleFunc
import fi.selbenix.maggio.library.n3k.functions.colorWithAlphaFunc
import fi.selbenix.maggio.library.n3k.functions.getAttrFunc
import fi.selbenix.maggio.library.n3k.functions.isEmptyFunc
import fi.selbenix.maggio.library.n3k.functions.isNilFunc
import fi.selbenix.maggio.library.n3k.functions.isSameYear
import fi.selbenix.maggio.library.n3k.functions.isToday
import fi.selbenix.maggio.library.n3k.functions.lengthFunc
import fi.selbenix.maggio.library.n3k.functions.roundFunc
import fi.selbenix.maggio.library.n3k.functions.textAlignmentFunc
import fi.selbenix.maggio.library.n3k.functions.wrapDoubleDoubleDoubleFunc2
import fi.selbenix.maggio.library.n3k.functions.wrapDoubleDoubleFunc1
import fi.selbenix.maggio.library.n3k.functions.wrapIntBoolFunc1
import fi.selbenix.maggio.library.n3k.functions.wrapStringStringFunc1
import fi.selbenix.maggio.library.n3k.functions.zeroPadFunc
import fi.selbenix.maggio.library.n3k.functions.numberAsInt
import fi.selbenix.maggio.library.n3k.macros.DateFormat
import fi.selbenix.maggio.library.n3k.macros.Filter
import fi.selbenix.maggio.library.n3k.macros.If
import fi.selbenix.maggio.library.n3k.macros.LastWhere
import fi.selbenix.maggio.library.n3k.macros.OptMap

import java.util.Date

/**
 * A new map is built on every call, so namespaces made from different environments never share a
 * locale or a sign-in value.
 */
public fun makeStandardFunctions(environment: FunctionEnvironment): MapNamespace =
    MapNamespace(makeStandardFunctionsMap(environment))

/**
 * The color values are created once per call, before the map, and each color name maps to exactly
 * one of them.
 */
public fun makeStandardFunctionsMap(environment: FunctionEnvironment): Map<String, Any?> {
    val clearColor = DisplayColorVariants.clear
    // The integers are passed unchanged to DisplayColorVariants.single, while clearColor uses a
    // ready-made value from DisplayColorVariants instead.
    val amberColor = DisplayColorVariants.single(-16640)
    val azureColor = DisplayColorVariants.single(-16744449)
    val blueColor = DisplayColorVariants.single(-16776961)
    val blackColor = DisplayColorVariants.single(-16777216)
    val cadmiumColor = DisplayColorVariants.single(-1900510)
    val celadonColor = DisplayColorVariants.single(-5447249)
    val cyanColor = DisplayColorVariants.single(-16711681)
    val greenColor = DisplayColorVariants.single(-16711936)
    val indigoColor = DisplayColorVariants.single(-11861886)
    val lavenderColor = DisplayColorVariants.single(-738305)
    val limeColor = DisplayColorVariants.single(-4194560)
    val magentaColor = DisplayColorVariants.single(-65281)
    val orangeColor = DisplayColorVariants.single(-23296)
    val pinkColor = DisplayColorVariants.single(-16181)
    val redColor = DisplayColorVariants.single(-65536)
    val violetColor = DisplayColorVariants.single(-1146130)
    val whiteColor = DisplayColorVariants.single(-1)
    val yellowColor = DisplayColorVariants.single(-256)

    // Keys are the names expressions resolve, so true and false are looked up like any other name.
    // mapOf keeps only the last entry for a repeated key, so a new name that collides with an
    // existing one silently replaces it. Parity uses remainder tests, so isOdd(-3) is true because
    // -3 % 2 is -1, which is not 0.
    return mapOf(
        // Colors
        "clearColor" to clearColor,
        "amberColor" to amberColor,
        "azureColor" to azureColor,
        "blueColor" to blueColor,
        "blackColor" to blackColor,
        "cadmiumColor" to cadmiumColor,
        "celadonColor" to celadonColor,
        "cyanColor" to cyanColor,
        "greenColor" to greenColor,
        "indigoColor" to indigoColor,
        "lavenderColor" to lavenderColor,
        "limeColor" to limeColor,
        "magentaColor" to magentaColor,
        "orangeColor" to orangeColor,
        "pinkColor" to pinkColor,
        "redColor" to redColor,
        "violetColor" to violetColor,
        "whiteColor" to whiteColor,
        "yellowColor" to yellowColor,

        // Booleans
        "false" to false,
        "true" to true,

        // Meta
        "platform" to "Android",
        "version" to 2025020290,

        // Macros
        "dateFormat" to DateFormat,
        "filter" to Filter,
        "if" to If,
        "lastWhere" to LastWhere,
        "optMap" to OptMap,

        // Functions
        "areSameDay" to object : AnyFunc {
            // Unlike the single-argument functions below, this one does not pass null through. A
            // null argument fails the Date cast and is reported as a conversion failure at its
            // index.
            override fun run(args: List<Any?>): Any? {
                if (args.size != 2) {
                    // BadNumberOfArguments receives the expected count first and the actual count
                    // second.
                    throw RunError.BadNumberOfArguments(2, args.size)
                }
                // The index passed to the error identifies which argument failed. For example,
                // ("x", someDate) fails at index 0 before the second argument is checked.
                val first = args[0] as? Date
                    ?: throw RunError.ParameterConversionFailure(0, args[0], Date::class.toString())
                val second = args[1] as? Date
                    ?: throw RunError.ParameterConversionFailure(1, args[1], Date::class.toString())
                return areSameDay(first, second)
            }
        },
        "ceil" to wrapDoubleDoubleFunc1(Math::ceil),
        "color" to colorSingleFunc,
        "colorLightDark" to colorLightDarkFunc,
        "colorWithAlpha" to colorWithAlphaFunc,
        "double" to object : AnyFunc {
            override fun run(args: List<Any?>): Any? {
                if (args.size != 1) {
                    throw RunError.BadNumberOfArguments(1, args.size)
                }
                // This null check runs before conversion, so a nil input yields nil instead of a
                // ParameterConversionFailure.
                if (args[0] == null) {
                    return null
                }
                // asDouble is tried on any non-null value, and a null result from it is turned
                // into a conversion failure naming Double.
                val number = args[0]?.asDouble()
                    ?: throw RunError.ParameterConversionFailure(0, args[0], Double::class.toString())
                return number.toDouble()
            }
        },
        "floor" to wrapDoubleDoubleFunc1(Math::floor),
        "font" to object : AnyFunc {
            // No parsing happens here: a String argument is returned unchanged, and any other
            // non-null type is a conversion failure.
            override fun run(args: List<Any?>): Any? {
                if (args.size != 1) {
                    throw RunError.BadNumberOfArguments(1, args.size)
                }
                if (args[0] == null) {
                    return null
                }
                return args[0] as? String
                    ?: throw RunError.ParameterConversionFailure(0, args[0], String::class.toString())
            }
        },
        "getAttr" to getAttrFunc,
        "int" to object : AnyFunc {
            override fun run(args: List<Any?>): Any? {
                if (args.size != 1) {
                    throw RunError.BadNumberOfArguments(1, args.size)
                }
                if (args[0] == null) {
                    return null
                }
                // numberAsInt returns null for values it cannot convert, and that null is reported
                // as a conversion failure naming Int.
                val number = numberAsInt(args[0])
                    ?: throw RunError.ParameterConversionFailure(0, args[0], Int::class.toString())
                return number.toInt()
            }
        },
        "isEmpty" to isEmptyFunc,
        "isEven" to wrapIntBoolFunc1 { num -> num % 2 == 0 },
        "isNil" to isNilFunc,
        "isOdd" to wrapIntBoolFunc1 { num -> num % 2 != 0 },
        "isSameYear" to object : AnyFunc {
            // Only the single date is checked here, and the year comparison itself happens inside
            // the isSameYear helper. A null argument yields null rather than false.
            override fun run(args: List<Any?>): Any? {
                if (args.size != 1) {
                    throw RunError.BadNumberOfArguments(1, args.size)
                }
                if (args[0] == null) {
                    return null
                }
                val date = args[0] as? Date
                    ?: throw RunError.ParameterConversionFailure(0, args[0], Date::class.toString())
                return isSameYear(date)
            }
        },
        "isSignedIn" to environment.isSignedIn,
        "isToday" to object : AnyFunc {
            // The structure matches isSameYear: the count check, then null pass-through, then the
            // Date cast, and finally the isToday helper does the comparison.
            override fun run(args: List<Any?>): Any? {
                if (args.size != 1) {
                    throw RunError.BadNumberOfArguments(1, args.size)
                }
                if (args[0] == null) {
                    return null
                }
                val date = args[0] as? Date
                    ?: throw RunError.ParameterConversionFailure(0, args[0], Date::class.toString())
                return isToday(date)
            }
        },
        "length" to lengthFunc,
        "lowercase" to wrapStringStringFunc1 { it.lowercase(environment.locale) },
        "max" to wrapDoubleDoubleDoubleFunc2(Math::max),
        "min" to wrapDoubleDoubleDoubleFunc2(Math::min),
        "not" to object : AnyFunc {
            // Only a real Boolean is accepted, so values such as 0 or "" fail instead of being
            // treated as false. not(nil) gives nil rather than true.
            override fun run(args: List<Any?>): Any? {
                if (args.size != 1) {
                    throw RunError.BadNumberOfArguments(1, args.size)
                }
                if (args[0] == null) {
                    return null
                }
                val b = args[0] as? Boolean
                    ?: throw RunError.ParameterConversionFailure(0, args[0], Boolean::class.toString())
                return !b
            }
        },
        "round" to roundFunc,
        "textAlignment" to textAlignmentFunc,
        "uppercase" to wrapStringStringFunc1 { it.uppercase(environment.locale) },
        "url" to object : AnyFunc {
            // The value is returned as the same String without any URL parsing or checking, so a
            // malformed address passes through unchanged.
            override fun run(args: List<Any?>): Any? {
                if (args.size != 1) {
                    throw RunError.BadNumberOfArguments(1, args.size)
                }
                if (args[0] == null) {
                    return null
                }
                return args[0] as? String
                    ?: throw RunError.ParameterConversionFailure(0, args[0], String::class.toString())
            }
        },
        "zeroPad" to zeroPadFunc,
    )
}
